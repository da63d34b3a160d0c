/*
 * Supplies the base every fit editor UI test extends: it points the global IxlavikContext at a
 * temporary folder and the shipped data, creates a fit named Test, and composes the fit editor
 * beside the fit's stats. Helpers act on rows found by test tag: clickRow selects a row, pressKeys
 * and the undo and redo shortcuts send keys to it, choose opens the item selector and commits a
 * typed choice, and assertShown waits for text. Every waiting helper goes through waitFor, which
 * fails after five seconds instead of waiting forever.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.click
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.withKeyDown
import eve.data.EveData
import eve.data.ShipType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fitstats.FitStats
import ixlavik.ui.waitFor
import ixlavik.ui.widgets.ProvideStandardDialogs
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.rules.TemporaryFolder
import java.io.File

/**
 * Sets up the program's context over the shipped data, and shows a fit as the main window does.
 */
@OptIn(ExperimentalTestApi::class)
abstract class FitEditorTestBase {

    @get:Rule
    val tempFolder = TemporaryFolder()

    @get:Rule
    val rule = createComposeRule()

    companion object {
        // Held in the companion and loaded on first use, so all tests share one loaded copy of the
        // data.
        val eveData: EveData by lazy { EveData.load() }
    }

    fun newFit(shipName: String, activeTournamentId: String? = null): Pair<FitHandle, Fit> {
        // Settings and fits live in the test's temporary folder; initialize must run before
        // IxlavikContext.fits is used below. The name Test is what survivesRestart looks up.
        val settings = IxlavikSettings.load(File(tempFolder.root, "settings.json"))
        settings.activeTournamentId = activeTournamentId
        IxlavikContext.initialize(eveData, settings, tempFolder.root)
        return runBlocking {
            val handle = IxlavikContext.fits.create("Test", eveData.shipTypeByName.getValue(shipName))
            handle to IxlavikContext.fits.engineFitOf(handle)
        }
    }

    fun show(shipName: String, activeTournamentId: String? = null): Fit {
        val (handle, fit) = newFit(shipName, activeTournamentId)
        rule.setContent {
            // Light theme, with editor and stats each taking half the row; many assertShown checks
            // find their values in the stats pane.
            IxlavikTheme(isDark = false) {
                CompositionLocalProvider(LocalIxlavikWindowManager provides IxlavikWindowManager(IxlavikContext.settings)) {
                    ProvideStandardDialogs { Row {
                        FitEditor(fit, handle, Modifier.weight(1f), IxlavikContext.fitEditorSavedFitStateFor(fit))
                        FitStats(fit, Modifier.weight(1f))
                    } }
                }
            }
        }
        return fit
    }

    /**
     * Uses the rule's waitFor with its five-second default.
     */
    fun waitFor(condition: () -> Boolean) = rule.waitFor(condition = condition)

    fun clickRow(tag: String) {
        // A row can appear only after an asynchronous update, so its tag is awaited before it is
        // scrolled into view and clicked to select it.
        waitFor { rule.onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag(tag).performScrollTo().performMouseInput { click() }
    }

    fun pressKeys(tag: String, key: Key, modifierKey: Key? = null) = rule.onNodeWithTag(tag).performKeyInput {
        // The modifier stays down for the whole press, so Key.Two with Key.ShiftLeft sends
        // Shift+2.
        if (modifierKey == null) pressKey(key) else withKeyDown(modifierKey) { pressKey(key) }
    }

    fun undo(tag: String) = rule.onNodeWithTag(tag).performKeyInput {
        // Keys go to the tagged node, so the tag must name the row that handles the shortcut.
        withKeyDown(Key.CtrlLeft) { pressKey(Key.Z) }
    }

    fun redo(tag: String) = rule.onNodeWithTag(tag).performKeyInput {
        withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(Key.Z) } }
    }

    /**
     * Opens the editor of the selected row, types [text] and picks the suggestion [suggestion].
     */
    fun choose(rowTag: String, text: String, suggestion: String) {
        clickRow(rowTag)
        // Enter on the selected row opens the item selector.
        pressKeys(rowTag, Key.Enter)
        rule.onNodeWithTag("item-selector").performTextInput(text)
        // The suggestion is only waited for, so the list has loaded before Enter commits the
        // selector's choice.
        waitFor { rule.onAllNodesWithText(suggestion).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithTag("item-selector").performKeyInput { pressKey(Key.Enter) }
    }

    /**
     * Matches whole node text; a node showing the text inside longer text does not count.
     */
    fun assertShown(text: String) = waitFor { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
}
