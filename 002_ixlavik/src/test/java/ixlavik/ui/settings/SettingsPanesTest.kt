/*
 * Tests of the settings window panes and of what they change in the global settings. Before each
 * test, IxlavikContext is initialized with settings loaded from the temporary folder; `setPane`
 * composes one pane inside the window environment. Most tests click or type into a pane and then
 * read `IxlavikContext.settings` or the skill sets. Some reload the settings file after
 * `awaitSaved` to check that a choice was written. `waitForText` polls for a substring because
 * some messages appear only after asynchronous work.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package ixlavik.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import compose.utils.KeyShortcutsManager
import eve.data.EveData
import ixlavik.ColorThemeStyle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowEnvironment
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.esi.exchangeAuthorizationCode
import ixlavik.esi.fetchCharacterSkills
import ixlavik.formats.parseEft
import ixlavik.formats.toEft
import ixlavik.tournaments.currentTournamentDescriptor
import ixlavik.ui.BottomStatusBar
import ixlavik.ui.waitFor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SettingsPanesTest {

    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tempFolder = TemporaryFolder()

    /**
     * A getter, not a stored value, because `tempFolder.root` throws until the rule has created
     * the folder.
     */
    private val settingsFile get() = tempFolder.root.resolve("settings.json")

    @Before
    fun initContext() {
        IxlavikContext.initialize(eveData, IxlavikSettings.load(settingsFile), tempFolder.root)
    }

    private fun setPane(pane: @Composable () -> Unit) = rule.setContent {
        IxlavikWindowEnvironment(IxlavikContext.settings, remember { KeyShortcutsManager() }, pane)
    }

    private fun waitForText(text: String) =
        rule.waitFor(10_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun settingsOpenOnAppearanceAndDarkThemeRecoloursEveryWindowAndIsRemembered() {
        val windowManager = IxlavikWindowManager(IxlavikContext.settings)
        windowManager.showSettingsWindow()
        val state = windowManager.settingsWindowState as SettingsWindowState.Open
        assertEquals(SettingsPane.Appearance, state.pane)
        // Records, by window index, whether each environment's theme is light.
        val isLight = mutableMapOf<Int, Boolean>()
        rule.setContent {
            Column {
                // Two environments share the settings and only window 0 shows the pane, so the
                // entry for window 1 checks that the change reaches a window where it was not
                // made.
                for (window in 0..1) {
                    IxlavikWindowEnvironment(IxlavikContext.settings, remember { KeyShortcutsManager() }) {
                        isLight[window] = MaterialTheme.colors.isLight
                        if (window == 0) state.pane.content()
                    }
                }
            }
        }
        rule.onNodeWithText("System Style").performClick()
        rule.onNodeWithText("Dark").performClick()
        rule.runOnIdle { assertEquals(mapOf(0 to false, 1 to false), isLight) }
        runBlocking { IxlavikContext.settings.awaitSaved() }
        // Waits for the save before reloading, so the file is read only after the choice has been
        // written.
        assertEquals(ColorThemeStyle.Dark, IxlavikSettings.load(settingsFile).colorThemeStyle)
    }

    @Test
    fun uiScaleIsAppliedAndOutOfRangeScaleRefused() {
        var density = 0f
        setPane {
            // The density is captured during composition, so every recomposition after a scale
            // change updates it.
            density = LocalDensity.current.density
            AppearancePane()
        }
        val initialDensity = rule.runOnIdle { density }
        val field = rule.onNode(hasSetTextAction())
        field.performTextReplacement("1.25")
        rule.onNodeWithText("Apply").performClick()
        rule.runOnIdle {
            assertEquals(125, IxlavikContext.settings.uiScaleFactorPct)
            // Typing 1.25 and applying gives 125 percent, and the density is scaled by 1.25 within
            // 0.001.
            assertEquals(initialDensity * 1.25f, density, 0.001f)
        }
        field.performTextReplacement("3.5")
        // 3.5 lies outside the allowed range, so Apply is disabled.
        rule.onNodeWithText("Apply").assertIsNotEnabled()
        field.performClick()
        // Enter must not apply the value either, so the scale stays at 125.
        field.performKeyInput { pressKey(Key.Enter) }
        rule.runOnIdle { assertEquals(125, IxlavikContext.settings.uiScaleFactorPct) }
    }

    @Test
    fun turningOffDronesLeavesThemOutOfCopiedFit() {
        // `!!` fails the test if the EFT text cannot be parsed.
        val fit = parseEft("[Rifter, Drones]\nDamage Control I\n\nHobgoblin I x2", eveData)!!
        setPane { FitExportOptionsPane() }
        rule.onNodeWithText("Drones").performClick()
        rule.runOnIdle {
            // Exporting with the options after the Drones toggle must leave the drone's name out.
            assertFalse("Hobgoblin" in fit.toEft(eveData, IxlavikContext.settings.regularFitExportOptions))
        }
    }

    @Test
    fun characterSkillSetIsCreatedSetAsDefaultAndUsedByNewFits() {
        val rifter = eveData.shipTypeByName.getValue("Rifter")
        // Each call creates a new fit and returns its total CPU, which depends on the default
        // skill set given to new fits.
        fun newFitCpu() = runBlocking {
            with(IxlavikContext.fits) { engineFitOf(create("Rifter", rifter)).fitting.cpu.total }
        }
        // The baseline is taken before any character skill set exists.
        val allLevelVCpu = newFitCpu()
        setPane { SkillSetsPane() }
        rule.onNodeWithText("Add Character…").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("tarna-veld-code")
        rule.onNodeWithText("Retrieve Skills").performClick()
        waitForText("Successfully retrieved Tarna Veld's skills!")
        rule.onNodeWithText("Create Skill Set").performClick()
        // Waits until the skill set count reaches three, which is when the created set can be made
        // default.
        rule.waitFor(10_000) { IxlavikContext.skillSets.handles.size == 3 }
        rule.onNodeWithText("Set as Default").performClick()
        rule.runOnIdle {
            assertEquals("Tarna Veld", IxlavikContext.skillSets.handleById(IxlavikContext.settings.defaultSkillSetId)?.name)
        }
        // A new fit made after the default changes has less total CPU than the baseline fit.
        assertTrue(newFitCpu() < allLevelVCpu)
    }

    @Test
    fun unknownCodeIsRefusedAndAnotherCharacterCannotUpdateSkillSet() {
        // The character's skill set is added directly, so the pane opens with it already listed.
        runBlocking {
            val tokens = exchangeAuthorizationCode("tarna-veld-code", "verifier")
            IxlavikContext.skillSets.addCharacterSkillSet(tokens, fetchCharacterSkills(tokens))
        }
        setPane { SkillSetsPane() }
        rule.onNodeWithText("Tarna Veld").performClick()
        rule.onNodeWithText("Update…").performClick()
        val codeField = rule.onNode(hasSetTextAction())
        codeField.performTextReplacement("made-up-code")
        rule.onNodeWithText("Retrieve Skills").performClick()
        waitForText("Sign-in failed")
        // After a failed sign-in, Update stays disabled.
        rule.onNodeWithText("Update").assertIsNotEnabled()
        codeField.performTextReplacement("oskel-marn-code")
        rule.onNodeWithText("Retrieve Skills").performClick()
        waitForText("Authorized wrong character: Oskel Marn")
        // A code that authorizes a different character is refused too, and Update stays disabled.
        rule.onNodeWithText("Update").assertIsNotEnabled()
    }

    @Test
    fun activeTournamentIsChosenAndShownInStatusBar() {
        val windowManager = IxlavikWindowManager(IxlavikContext.settings)
        setPane {
            // The window manager is provided through the composition local for the pane and the
            // status bar.
            CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
                Column { TournamentSettingsPane(); BottomStatusBar() }
            }
        }
        // "None" opens the tournament choice, and the status bar then shows the chosen
        // tournament's short label.
        rule.onNodeWithText("None").performClick()
        rule.onNodeWithText("Alliance Tournament XXI").performClick()
        rule.onNodeWithText("AT21").assertExists()
        rule.runOnIdle { assertEquals("at21", currentTournamentDescriptor?.id) }
    }

    @Test
    fun aboutShowsNameAndVersion() {
        setPane { AboutPane() }
        rule.onNodeWithText("Ixlavik").assertExists()
        rule.onNodeWithText("Version 1.0.0").assertExists()
    }

    companion object {
        /**
         * Lazy in the companion, so the data is loaded once and shared by every test instance of
         * the class.
         */
        private val eveData by lazy { EveData.load() }
    }
}
