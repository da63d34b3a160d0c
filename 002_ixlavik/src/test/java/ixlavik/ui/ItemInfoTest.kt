/*
 * Checks the item info view: a ship's info with its tabs, attribute values and collapsible skill
 * requirements; the parsing of description markup into styled text; and the rule that decides
 * whether one skill requirement node is required for another. The first test sets up the shared
 * context, creates a fit through the fits store and opens its info window. It then renders the
 * view for that window's item inside a window environment, which supplies the settings and key
 * shortcuts the view needs.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.font.FontWeight
import compose.utils.KeyShortcutsManager
import eve.data.EveData
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SkillRequirement
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowEnvironment
import ixlavik.IxlavikWindowManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class ItemInfoTest {

    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tempFolder = TemporaryFolder()

    @Test
    fun shipInfoShowsTabsCurrentValuesAndNestedSkills() {
        val eveData = EveData.load()
        val settings = IxlavikSettings.load(File(tempFolder.root, "settings.json"))
        IxlavikContext.initialize(eveData, settings, tempFolder.root)
        val windowManager = IxlavikWindowManager(settings)
        // Fit creation and saving suspend, so they run blocking before the UI is set up.
        runBlocking {
            val fits = IxlavikContext.fits
            val handle = fits.create("Brawler", eveData.shipTypeByName.getValue("Rifter"))
            val fit = fits.engineFitOf(handle)
            val plates = eveData.itemTypeByName.getValue("200mm Steel Plates I") as ModuleType
            // modifyAndSave changes the fit and saves it; the plates raise armor HP from 450 to
            // 750, as the attribute checks below expect.
            fits.modifyAndSave { fitModule(fit, ModuleSlotType.LOW, 0, plates) }
            // Showing the info window twice still leaves a single info window state, which the
            // single() call below requires.
            repeat(2) { showFitInfoWindow(handle, windowManager) }
        }
        val ship = windowManager.itemInfoWindowStates.single().item
        rule.setContent {
            IxlavikWindowEnvironment(settings, remember { KeyShortcutsManager() }) {
                EveItemInfo(ship, modifier = Modifier.fillMaxSize())
            }
        }
        // The default tab lists the ship bonuses; the other tabs are opened by clicking their
        // titles.
        rule.onNodeWithText("Minmatar Frigate bonuses (per skill level):").assertExists()
        rule.onNodeWithText("Description").performClick()
        rule.onNodeWithText("The Rifter", substring = true).assertExists()
        rule.onNodeWithText("Attributes").performClick()
        // Filtering the attributes by name keeps the armor row, and the view must show both 450 HP
        // and 750 HP.
        rule.onNodeWithText("Attribute name").performTextInput("Armor Hitpoints")
        rule.onNodeWithText("450 HP", substring = true).assertExists()
        rule.onNodeWithText("750 HP", substring = true).assertExists()
        rule.onNodeWithText("Required Skills").performClick()
        rule.onNodeWithText("Spaceship Command 1").assertExists()
        // Clicking a requirement collapses the skills nested under it, so Spaceship Command 1 is
        // no longer shown.
        rule.onNodeWithText("Minmatar Frigate 1").performClick()
        rule.onNodeWithText("Spaceship Command 1").assertDoesNotExist()
    }

    @Test
    fun descriptionMarkupBecomesStyledText() {
        val text = descriptionText("A <b>bold</b><br>line <a href=showinfo:1>link</a> <font size=12>x</font>", Color.Red)
        // Tags are dropped: <br> becomes a line break, while the bold, link and font text keep
        // their words.
        assertEquals("A bold\nline link x", text.text)
        // The first two spans are the bold span and the link span; the link takes the color passed
        // in.
        val (bold, link) = text.spanStyles
        assertEquals(FontWeight.Bold, bold.item.fontWeight)
        assertEquals("bold", text.text.substring(bold.start, bold.end))
        assertEquals(Color.Red, link.item.color)
        assertEquals("link", text.text.substring(link.start, link.end))
    }

    @Test
    fun skillNodeIsRequiredForItsOwnChainOnly() {
        val ship = SkillReqNode(SkillRequirement(1, 1), null)
        val skill = SkillReqNode(SkillRequirement(2, 3), ship)
        // A node is required for a node equal to its parent requirement; a requirement with a
        // different second value, (1, 2), does not match, and a parent is not required for its own
        // child.
        assertTrue(skill.isRequiredFor(SkillReqNode(SkillRequirement(1, 1), null)))
        assertFalse(skill.isRequiredFor(SkillReqNode(SkillRequirement(1, 2), null)))
        assertFalse(ship.isRequiredFor(skill))
    }
}
