/*
 * UI tests of the tournament window's composition list. `showTournament` initializes
 * IxlavikContext with fresh settings, adds empty compositions with the given names, and composes
 * TournamentWindowContent with a private clipboard. `rename` and `openMenuAndClick` drive the
 * inline name editor and the context menu. Assertions read `compositions` back from the
 * Tournament, or read the clipboard. Together the tests cover create, duplicate, delete with
 * confirmation, copy and paste, search, and reopening after a restart.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package ixlavik.ui.tournaments

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextInputSelection
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import compose.utils.KeyShortcutsManager
import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowEnvironment
import ixlavik.IxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.tournaments.Tournament
import ixlavik.tournaments.tournamentDescriptorById
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class TournamentWindowTest {

    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tempFolder = TemporaryFolder()

    /**
     * `getValue` throws if no descriptor has this id.
     */
    private val descriptor = tournamentDescriptorById.getValue("at21")

    /**
     * The test writes `content` directly to set up what a paste will read, and reads it to see
     * what a copy wrote.
     */
    private val clipboard = object : ClipboardManager {
        var content: AnnotatedString? = null
        override fun getText() = content
        override fun setText(annotatedString: AnnotatedString) {
            content = annotatedString
        }
    }

    private fun settings() = IxlavikSettings.load(File(tempFolder.root, "settings.json"))

    /** Shows the window's content for the tournament holding compositions named [names]. */
    private fun showTournament(vararg names: String): Tournament {
        IxlavikContext.initialize(eveData, settings(), tempFolder.root)
        val tournament = IxlavikContext.tournaments.tournament(descriptor)
        // Compositions are added in argument order, which is the order `names()` reports.
        names.forEach { tournament.addEmptyComposition(it) }
        rule.setContent {
            IxlavikWindowEnvironment(IxlavikContext.settings, remember { KeyShortcutsManager() }) {
                CompositionLocalProvider(LocalClipboardManager provides clipboard) {
                    TournamentWindowContent(tournament)
                }
            }
        }
        return tournament
    }

    private fun Tournament.names() = compositions.map { it.name }

    private fun rename(from: String, to: String) {
        // Finds the editable field that currently holds `from`. Calling it with the same name for
        // both arguments just confirms the editor with Enter.
        rule.onNode(hasSetTextAction() and hasText(from)).performTextReplacement(to)
        // Enter goes to the focused node, which after the replacement is the name field.
        rule.onNode(isFocused()).performKeyInput { pressKey(Key.Enter) }
    }

    private fun openMenuAndClick(compositionName: String, menuItem: String) {
        // A right click opens the composition's context menu.
        rule.onNodeWithText(compositionName).performMouseInput { rightClick() }
        rule.onNodeWithText(menuItem).performClick()
    }

    @Test
    fun newCompositionIsShownBesideTheListAndRenamed() {
        val tournament = showTournament()
        rule.onNodeWithText("No compositions yet").assertExists()
        rule.onNodeWithText("New Composition").performClick()
        rename("New Composition", "Kiting")
        assertEquals(listOf("Kiting"), tournament.names())
        // The new name is expected on two nodes, the list entry and the shown composition; an
        // empty composition reads "No ships".
        rule.onAllNodesWithText("Kiting").assertCountEquals(2)
        rule.onNodeWithText("No ships").assertExists()
    }

    @Test
    fun duplicateIsAddedAsCopy() {
        val tournament = showTournament("Kiting")
        openMenuAndClick("Kiting", "Duplicate")
        rename("Kiting copy", "Kiting copy")
        assertEquals(listOf("Kiting", "Kiting copy"), tournament.names())
    }

    @Test
    fun compositionIsDeletedOnlyAfterConfirming() {
        val tournament = showTournament("Kiting", "Brawl")
        openMenuAndClick("Brawl", "Delete")
        // Cancel must leave both compositions in place.
        rule.onNodeWithText("Cancel").performClick()
        assertEquals(listOf("Kiting", "Brawl"), tournament.names())
        openMenuAndClick("Brawl", "Delete")
        rule.onNodeWithText("Delete Brawl?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        assertEquals(listOf("Kiting"), tournament.names())
    }

    @Test
    fun copiedCompositionIsPastedBackAsNewOne() {
        val tournament = showTournament("Kiting")
        // Ctrl+C with no text selected copies the composition itself, which for one without ships
        // is just its name.
        rule.onNode(hasSetTextAction()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        assertEquals("Kiting", clipboard.content?.text)
        rule.onNodeWithText("From Clipboard").performClick()
        // Pasting adds a second composition named from the clipboard, and it is renamed so the two
        // names differ.
        rename("Kiting", "Kiting 2")
        // The first line is the composition name and each further line a ship, with an optional
        // count.
        clipboard.content = AnnotatedString("Pair\nRifter x2\nCaracal")
        rule.onNodeWithText("From Clipboard").performClick()
        rename("Pair", "Pair")
        assertEquals(listOf("Kiting", "Kiting 2", "Pair"), tournament.names())
        rule.onNodeWithText("Rifter x2").assertExists()
    }

    @Test
    fun copyWhileRenamingCopiesTheSelectedText() {
        showTournament()
        rule.onNodeWithText("New Composition").performClick()
        rule.onNode(hasSetTextAction() and hasText("New Composition")).performTextInputSelection(TextRange(0, 3))
        // With characters 0 to 3 selected, Ctrl+C copies that text, "New", instead of the
        // composition.
        rule.onNode(isFocused()).performKeyInput { withKeyDown(Key.CtrlLeft) { pressKey(Key.C) } }
        assertEquals("New", clipboard.content?.text)
    }

    @Test
    fun pasteWithoutTextOrCompositionOrWithUnknownShipAddsNothing() {
        val tournament = showTournament()
        // One unknown ship is enough to reject the whole paste, just as empty text or text made
        // only of whitespace is.
        for ((text, message) in listOf(
            null to "No text in the clipboard",
            " \n " to "No composition detected in the clipboard",
            "Pair\nRifter x2\nNo Such Ship" to "No composition detected in the clipboard",
        )) {
            clipboard.content = text?.let(::AnnotatedString)
            // The clock is paused so the message is checked 100 after the click, while it is still
            // shown.
            rule.mainClock.autoAdvance = false
            rule.onNodeWithText("From Clipboard").performClick()
            rule.mainClock.advanceTimeBy(100)
            rule.onNodeWithText(message).assertExists()
            // Auto-advance is turned back on so the message can time out before the next case.
            rule.mainClock.autoAdvance = true
            rule.waitForIdle() // the snackbar goes
        }
        assertEquals(emptyList<String>(), tournament.names())
    }

    @Test
    fun searchFindsCompositionByName() {
        showTournament("Kiting", "Brawl")
        // "kit" matches Kiting but not Brawl.
        rule.onNode(hasSetTextAction()).performTextInput("kit")
        rule.onNodeWithText("Brawl").assertDoesNotExist()
        rule.onNodeWithText("Kiting").assertExists()
        // The search text becomes "kite", which neither name contains, so the empty-result message
        // is shown.
        rule.onNode(hasSetTextAction()).performTextInput("e")
        rule.onNodeWithText("No matching compositions").assertExists()
    }

    @Test
    fun tournamentWindowComesBackAfterRestart() {
        val settings = settings()
        IxlavikWindowManager(settings).showTournamentWindow(descriptor)
        // A settings instance loaded afterwards reads the file, so the open window must be saved
        // first.
        runBlocking { settings.awaitSaved() }
        val state = IxlavikWindowManager(settings()).tournamentWindowState
        assertTrue(state is SimpleSavedWindowState.Open)
        // The saved state also records which tournament was open.
        assertEquals(descriptor.id, settings().tournamentWindow.tournamentId)
    }

    companion object {
        /**
         * Loaded once per test class and shared by its instances.
         */
        val eveData by lazy { EveData.load() }
    }
}
