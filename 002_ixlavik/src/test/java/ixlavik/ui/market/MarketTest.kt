/*
 * UI and model tests of the market window. A private clipboard object is provided through
 * LocalClipboardManager so the Copy action can be read back. `setContent` loads settings from the
 * temporary folder, initializes IxlavikContext with them and composes the content inside the
 * window environment. The tests cover expanding the market tree and copying an item's name,
 * reopening the window after a restart, the tree built by `visualMarketGroups` (every listed item
 * type reachable, propulsion split by size), and the filtered mini tree.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package ixlavik.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.text.AnnotatedString
import compose.utils.KeyShortcutsManager
import eve.data.EveData
import eve.data.EveItemType
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowEnvironment
import ixlavik.IxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class MarketTest {

    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tempFolder = TemporaryFolder()

    private val eveData = EveData.load()

    /**
     * Each call loads settings fresh from the same file, so a later call sees what an earlier
     * instance saved.
     */
    private fun settings() = IxlavikSettings.load(File(tempFolder.root, "settings.json"))

    /**
     * The copied text is kept in a field that the tests read back, instead of going to the system
     * clipboard.
     */
    private val clipboard = object : ClipboardManager {
        var copied: AnnotatedString? = null
        override fun getText() = copied
        override fun setText(annotatedString: AnnotatedString) { copied = annotatedString }
    }

    private fun setContent(content: @Composable () -> Unit) {
        val settings = settings()
        // The context and the window environment are given the same settings instance.
        IxlavikContext.initialize(eveData, settings, tempFolder.root)
        rule.setContent {
            IxlavikWindowEnvironment(settings, remember { KeyShortcutsManager() }) {
                CompositionLocalProvider(LocalClipboardManager provides clipboard, content = content)
            }
        }
    }

    @Test
    fun marketTreeExpandsListsItemsAndCopiesName() {
        setContent { MarketTreeWindowContent(Modifier) }
        rule.onNodeWithText("No market group selected").assertExists()
        rule.onNodeWithText("Ship Equipment").performClick()
        rule.onNodeWithText("Armor").performClick()
        rule.onNodeWithText("CPU").assertExists()
        rule.onNodeWithText("Damage Control I").performMouseInput { rightClick() }
        // The clock is frozen before Copy and advanced by 500, so the confirmation text is checked
        // at a fixed time after the click.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Copy").performClick()
        rule.mainClock.advanceTimeBy(500)
        assertEquals("Damage Control I", clipboard.copied?.text)
        rule.onNodeWithText("Copied \"Damage Control I\" to clipboard").assertExists()
    }

    @Test
    fun marketWindowReopensAfterRestartIfItWasOpen() {
        val settings = settings()
        IxlavikWindowManager(settings).showMarketTreeWindow()
        // The new manager reads the file, so the window state must be saved before it is built.
        runBlocking { settings.awaitSaved() }
        assertTrue(IxlavikWindowManager(settings()).marketTreeWindowState is SimpleSavedWindowState.Open)
    }

    @Test
    fun propulsionGroupsAreSplitBySizeAndEveryItemIsReachable() {
        val tree = visualMarketGroups(eveData, eveData.marketGroups.rootGroups)
        // Collects a group's own item types followed by those of all its descendants, depth first.
        fun VisualMarketGroup.allItemTypes(): List<EveItemType> = itemTypes + children.flatMap { it.allItemTypes() }
        val reachable = tree.flatMap { it.allItemTypes() }.toSet()
        with(eveData) {
            // Any ship, module, charge, drone or implant type not found in the tree appears in the
            // failure message.
            assertEquals(emptyList<EveItemType>(),
                (shipTypes + moduleTypes + chargeTypes + droneTypes + implantTypes).filterNot { it in reachable })
        }
        val equipment = tree.first { it.name == "Ship Equipment" }
        val propulsion = equipment.children.first { it.name == "Propulsion" }
        // Under Propulsion, each kind must have exactly one size group, named by its size.
        assertEquals(
            listOf("Afterburners" to listOf("1MN Afterburners"), "Microwarpdrives" to listOf("5MN Microwarpdrives")),
            propulsion.children.map { group -> group.name to group.children.map { it.name } }
        )
        // A group whose name starts with "100MN" must get the sort key 100.
        assertEquals(100, VisualMarketGroup("100MN Afterburners", propulsion.marketGroup, emptyList(), emptyList()).propModsSortKey())
    }

    @Test
    fun miniMarketTreeDrillsDownToFilteredItems() {
        var pressed: EveItemType? = null
        setContent {
            // Only items whose names start with "Memory" pass the filter, and presses are recorded
            // in `pressed`.
            MiniMarketTree(eveData.marketGroups[50], itemFilter = { it.name.startsWith("Memory") }, onItemPressed = { pressed = it })
        }
        rule.onNodeWithText("Boosters").assertDoesNotExist()
        rule.onNodeWithText("Implants").performClick()
        rule.onNodeWithText("Attribute Enhancers").performClick()
        rule.onNodeWithText("Memory Augmentation - Basic").performClick()
        // `runOnIdle` reads `pressed` only after the click has been handled.
        rule.runOnIdle { assertEquals("Memory Augmentation - Basic", pressed?.name) }
        // Clicking the expanded group again collapses it and hides its items.
        rule.onNodeWithText("Attribute Enhancers").performClick()
        rule.onNodeWithText("Memory Augmentation - Basic").assertDoesNotExist()
    }
}
