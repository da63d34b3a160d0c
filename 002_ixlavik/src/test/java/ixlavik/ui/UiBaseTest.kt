/*
 * Exercises the shared window scaffolding and widgets without a fit: the standard confirm and
 * error dialogs, a right-click context menu, a bounded spinner model, theme switching, saving of
 * window bounds, and the window manager's open and close bookkeeping. Tests that need dialogs or
 * the theme compose their content inside IxlavikWindowEnvironment, while the others drive a
 * widget, a model or IxlavikWindowManager directly. Every settings object is loaded from the same
 * settings.json inside the per-test temporary folder, so a second load reads back what the first
 * one saved.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import compose.input.onOpenContextMenu
import compose.utils.KeyShortcutsManager
import eve.data.EveData
import ixlavik.ColorThemeStyle
import ixlavik.FitHandle
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowEnvironment
import ixlavik.IxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.fitting.FittingEngine
import ixlavik.rememberWindowStateAndUpdateSettings
import ixlavik.tournaments.tournamentDescriptorById
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.DiscreteRangeSpinnerModel
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.StandardDialogs
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class UiBaseTest {

    @get:Rule
    val rule = createComposeRule()

    /**
     * Gives each test its own empty folder, removed afterwards, so settings saved by one test
     * cannot reach the next.
     */
    @get:Rule
    val tempFolder = TemporaryFolder()

    /**
     * Each call makes a fresh IxlavikSettings over the same file; windowBoundsAreSavedAndRestored
     * relies on this to read the saved values back through a second instance.
     */
    private fun settings() = IxlavikSettings.load(File(tempFolder.root, "settings.json"))

    /** Sets [content] in a window environment, returning its standard dialogs. */
    private fun setWindowContent(settings: IxlavikSettings = settings(), content: () -> Unit = {}): StandardDialogs {
        // Assigned from inside the composition; reading a lateinit before it is set throws, so the
        // return below depends on setContent having composed the content by then.
        lateinit var dialogs: StandardDialogs
        rule.setContent {
            // remember keeps one shortcuts manager across recompositions instead of making a new
            // one each time the environment recomposes.
            IxlavikWindowEnvironment(settings, remember { KeyShortcutsManager() }) {
                dialogs = LocalStandardDialogs.current
                content()
            }
        }
        return dialogs
    }

    @Test
    fun confirmDialogActsOnlyOnConfirm() {
        var deleted = 0
        val dialogs = setWindowContent()
        // The dialog is shown twice: first dismissed with Cancel, which must leave the counter at
        // 0 and close the dialog, then confirmed with the button named by the second argument,
        // which must run the action exactly once.
        dialogs.showConfirmDialog("Delete it?", "Delete") { deleted++ }
        rule.onNodeWithText("Delete it?").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        // runOnIdle lets the click's effects settle before the counter is read.
        rule.runOnIdle { assertEquals(0, deleted) }
        rule.onNodeWithText("Delete it?").assertDoesNotExist()
        dialogs.showConfirmDialog("Delete it?", "Delete") { deleted++ }
        rule.onNodeWithText("Delete").performClick()
        rule.runOnIdle { assertEquals(1, deleted) }
    }

    @Test
    fun errorDialogShowsMessage() {
        val dialogs = setWindowContent()
        dialogs.showErrorDialog("Error loading fit")
        rule.onNodeWithText("Error loading fit").assertExists()
        rule.onNodeWithText("OK").performClick()
        rule.onNodeWithText("Error loading fit").assertDoesNotExist()
    }

    @Test
    fun contextMenuOpensOnRightClickAndRunsItem() {
        var copied = false
        rule.setContent {
            val state = remember { mutableStateOf(DropdownMenuState()) }
            // A right click on the 100 dp box reaches onOpenContextMenu, which opens the menu by
            // setting an Open status with the callback's argument; the menu starts closed, so Copy
            // must not exist before the click.
            Box(Modifier.size(100.dp).testTag("area").onOpenContextMenu { state.value.status = DropdownMenuState.Status.Open(it) }) {
                ContextMenu(state.value) {
                    // onCloseMenu sets the status back to Closed, which is why Copy is gone again
                    // after it is clicked and its action has run.
                    MenuItem("Copy", onCloseMenu = { state.value.status = DropdownMenuState.Status.Closed }) { copied = true }
                }
            }
        }
        rule.onNodeWithText("Copy").assertDoesNotExist()
        rule.onNodeWithTag("area").performMouseInput { rightClick(center) }
        rule.onNodeWithText("Copy").performClick()
        rule.runOnIdle { assertTrue(copied) }
        rule.onNodeWithText("Copy").assertDoesNotExist()
    }

    @Test
    fun spinnerStepsWithinRangeAndBringsTextBackIntoIt() {
        // Range 50..300 with step 10, Int plus and minus to step, and toIntOrNull and toString to
        // parse and print. Worked values: 50 up gives 60; 50 down stays 50 at the lower bound; 300
        // up stays 300; 900, outside the range, stepped down gives 300, the nearest bound, not
        // 890; text that does not parse gives null.
        val model = DiscreteRangeSpinnerModel(50..300, 10, Int::plus, Int::minus, { toIntOrNull() }, Int::toString)
        assertEquals("60", model.stepped("50", up = true))
        assertEquals("50", model.stepped("50", up = false))
        assertEquals("300", model.stepped("300", up = true))
        assertEquals("300", model.stepped("900", up = false))
        assertNull(model.stepped("abc", up = true))
    }

    @Test
    fun themeFollowsColorThemeSetting() {
        // Starts dark, then flips the setting to Light outside composition; isLight is recorded on
        // each composition, so the second check passes only if changing colorThemeStyle causes a
        // recomposition with the light theme.
        val settings = settings().apply { colorThemeStyle = ColorThemeStyle.Dark }
        var isLight: Boolean? = null
        rule.setContent {
            IxlavikWindowEnvironment(settings, remember { KeyShortcutsManager() }) {
                isLight = MaterialTheme.colors.isLight
                Text("x")
            }
        }
        rule.runOnIdle { assertEquals(false, isLight) }
        settings.colorThemeStyle = ColorThemeStyle.Light
        rule.runOnIdle { assertEquals(true, isLight) }
    }

    @Test
    fun windowBoundsAreSavedAndRestored() {
        val settings = settings()
        lateinit var state: WindowState
        rule.setContent {
            // Binds a WindowState to the market tree window's saved entry; the assertion below
            // expects the 300x200 dp default size while nothing has been saved yet.
            state = rememberWindowStateAndUpdateSettings(settings.marketTreeWindow, { WindowPosition.PlatformDefault }, { DpSize(300.dp, 200.dp) })
        }
        rule.runOnIdle {
            assertEquals(DpSize(300.dp, 200.dp), state.size)
            state.position = WindowPosition(40.dp, 50.dp)
            state.size = DpSize(500.dp, 400.dp)
        }
        // Awaits the pending save only once composition is idle, so the moved and resized bounds
        // have reached the settings first; the next line then reads them through a freshly loaded
        // settings object.
        rule.runOnIdle { runBlocking { settings.awaitSaved() } }
        val restored = settings().marketTreeWindow
        assertEquals(WindowPosition(40.dp, 50.dp), restored.position)
        assertEquals(DpSize(500.dp, 400.dp), restored.size)
    }

    @Test
    fun windowManagerOpensAndClosesWindows() {
        val settings = settings()
        val manager = IxlavikWindowManager(settings)
        manager.showMarketTreeWindow()
        assertTrue(manager.marketTreeWindowState is SimpleSavedWindowState.Open)
        manager.closeMarketTreeWindow()
        assertEquals(SimpleSavedWindowState.Closed, manager.marketTreeWindowState)

        manager.showGraphsWindow(GraphsWindowPane.Damage)
        // Showing the graphs window again switches its pane to LockTime instead of keeping Damage;
        // closing it makes the pane null.
        manager.showGraphsWindow(GraphsWindowPane.LockTime)
        assertEquals(GraphsWindowPane.LockTime, manager.graphsWindowPane)
        manager.closeGraphsWindow()
        assertNull(manager.graphsWindowPane)

        val eveData = EveData.load()
        val engine = FittingEngine(eveData)
        // Builds a real ship from the loaded data through a FittingEngine, to have an item for the
        // item info window.
        val ship = runBlocking { engine.modify { newFit(eveData.shipTypeByName.getValue("Rifter")) { 5 } } }.ship
        // Showing the same item twice must leave a single item info window, so closing that one
        // empties the list.
        repeat(2) { manager.showItemInfoWindow(ship) }
        assertEquals(listOf(ship), manager.itemInfoWindowStates.map { it.item })
        manager.closeItemInfoWindow(manager.itemInfoWindowStates.single())
        assertFalse(manager.itemInfoWindowStates.isNotEmpty())

        // Fit id 7 is what must appear in settings.secondaryFitWindows; opening the fit twice
        // still records it once, and closing it must report it as no longer open.
        val fitHandle = FitHandle(7, "Brawler", ship.type)
        repeat(2) { manager.openFitInSecondaryWindow(fitHandle) }
        assertTrue(manager.isOpenInSecondaryWindow(fitHandle))
        assertEquals(listOf(7), settings.secondaryFitWindows.map { it.fitId })
        manager.closeSecondaryFitWindow(fitHandle)
        assertFalse(manager.isOpenInSecondaryWindow(fitHandle))

        manager.showTournamentWindow(tournamentDescriptorById.values.first())
        assertTrue(manager.tournamentWindowState is SimpleSavedWindowState.Open)
        manager.closeTournamentWindow()
        assertEquals(SimpleSavedWindowState.Closed, manager.tournamentWindowState)
    }
}
