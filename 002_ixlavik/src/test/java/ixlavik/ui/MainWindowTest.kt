/*
 * Drives the main window's content with simulated clicks, typing and key presses, and checks the
 * effects on the shared fits store, the window manager and the clipboard. Before each test, the
 * settings and shared context are loaded from a temporary folder; calling that load again mid-test
 * stands for a restart. start renders the content with this test's window manager and an in-memory
 * clipboard, and routes key events to the shortcut manager so shortcuts fire as they do in the
 * real window. Many steps finish asynchronously, so the tests wait with rule.waitFor for up to
 * 3000 ms instead of asserting at once.
 */
@file:OptIn(androidx.compose.ui.test.ExperimentalTestApi::class)

package ixlavik.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.test.KeyInjectionScope
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.rightClick
import androidx.compose.ui.test.withKeyDown
import androidx.compose.ui.text.AnnotatedString
import compose.utils.KeyShortcutsManager
import eve.data.EveData
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.IxlavikWindowEnvironment
import ixlavik.IxlavikWindowManager
import ixlavik.LocalIxlavikWindowManager
import ixlavik.SimpleSavedWindowState
import ixlavik.ui.graphs.GraphsWindowPane
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class MainWindowTest {

    @get:Rule
    val rule = createComposeRule()

    @get:Rule
    val tempFolder = TemporaryFolder()

    /**
     * In-memory clipboard: setText stores the text and getText returns it, or null until something
     * is set, so tests can both seed it and read it.
     */
    private val clipboard = object : ClipboardManager {
        var clip: AnnotatedString? = null
        override fun getText() = clip
        override fun setText(annotatedString: AnnotatedString) {
            clip = annotatedString
        }
    }

    /**
     * Set in load(), which runs before each test and again when a test restarts.
     */
    private lateinit var settings: IxlavikSettings
    private lateinit var windowManager: IxlavikWindowManager

    /** Loads the settings and the fits from the temp folder, as the start does. */
    @Before
    fun load() {
        settings = IxlavikSettings.load(File(tempFolder.root, "settings.json"))
        // The shared context is global; initializing it here gives each test fits from its own new
        // temporary folder.
        IxlavikContext.initialize(eveData, settings, tempFolder.root)
        windowManager = IxlavikWindowManager(settings)
    }

    /** Shows [content] (the main window's) in a window environment whose key shortcuts get the keys. */
    private fun start(content: @Composable () -> Unit = { MainWindowContent() }) {
        rule.setContent {
            val keys = remember { KeyShortcutsManager() }
            // The fake clipboard and this test's window manager replace the defaults so the tests
            // can inspect them.
            CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager, LocalClipboardManager provides clipboard) {
                IxlavikWindowEnvironment(settings, keys) {
                    // Key events that reach the box go to the shortcut manager; without this, the
                    // shortcuts used below would not fire.
                    Box(Modifier.onKeyEvent(keys::processKeyEvent)) { content() }
                }
            }
        }
    }

    /**
     * Creates a fit directly in the store, named as given and on a Rifter unless another ship is
     * named.
     */
    private fun fit(name: String, ship: String = "Rifter"): FitHandle =
        runBlocking { IxlavikContext.fits.create(name, eveData.shipTypeByName.getValue(ship)) }

    private fun names() = IxlavikContext.fits.handles.map { it.name }

    /** The focused node; that of the dialog when one is shown over the window. */
    private fun focused() = rule.onAllNodes(isFocused()).onLast()

    /**
     * Keys go to the focused node, so while a dialog is shown they reach the dialog's field.
     */
    private fun keys(block: KeyInjectionScope.() -> Unit) = focused().performKeyInput(block)

    /**
     * Holds left Ctrl and left Shift while pressing the key.
     */
    private fun KeyInjectionScope.cmdShift(key: Key) = withKeyDown(Key.CtrlLeft) { withKeyDown(Key.ShiftLeft) { pressKey(key) } }

    /**
     * Right-clicks the fit's row to open its menu, then clicks the named entry.
     */
    private fun contextMenu(fitName: String, item: String) {
        rule.onNodeWithText(fitName).performMouseInput { rightClick(center) }
        rule.onNodeWithText(item).performClick()
    }

    /**
     * Waits up to 3000 ms for any node whose text contains the given text; searching the unmerged
     * tree also finds text inside merged nodes.
     */
    private fun awaitText(text: String) = rule.waitFor(3000) {
        rule.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun newFitDialogCreatesAndShowsTheFitOnlyWithShipAndName() {
        start()
        rule.onNodeWithText("Saved Fits").assertExists()
        rule.onNodeWithText("New Fit").performClick()
        // Create stays disabled until a ship is chosen and a name is typed.
        rule.onNodeWithText("Create").assertIsNotEnabled()
        focused().performTextInput("rif")
        awaitText("Rifter")
        // Enter picks the suggested Rifter; the name is still empty, so Create remains disabled.
        keys { pressKey(Key.Enter) }
        rule.onNodeWithText("Create").assertIsNotEnabled()
        focused().performTextInput("Mine")
        rule.onNodeWithText("Create").assertIsEnabled().performClick()
        // Creating the fit opens it in the main window.
        rule.waitFor(3000) { windowManager.fitHandleInMainWindow != null }
        assertEquals(listOf("Mine"), names())
        assertEquals("Mine", windowManager.fitHandleInMainWindow!!.name)
    }

    @Test
    fun searchFindsFitsByFitOrShipNameAndEnterOpensTheTopOne() {
        fit("Alpha")
        fit("Beta", ship = "Caracal")
        start()
        // The search matches ship names too, so "cara" finds Beta, a Caracal, and hides Alpha.
        rule.onNodeWithTag("fit-search-field").performTextInput("cara")
        rule.onNodeWithText("Beta").assertExists()
        rule.onNodeWithText("Alpha").assertDoesNotExist()
        // Enter in the search field opens the top match.
        keys { pressKey(Key.Enter) }
        rule.waitFor(3000) { windowManager.fitHandleInMainWindow?.name == "Beta" }
    }

    @Test
    fun renameDuplicateAndDeleteWithConfirmation() {
        fit("Alpha")
        start()
        rule.onNodeWithText("Alpha").performClick()
        // F2 starts renaming the selected fit, and Enter confirms the typed name.
        keys { pressKey(Key.F2) }
        focused().performTextInput("Gamma")
        keys { pressKey(Key.Enter) }
        rule.waitFor(3000) { names() == listOf("Gamma") }

        contextMenu("Gamma", "Duplicate")
        // The duplicate is named with " copy" after the original's name and is listed after it.
        rule.waitFor(3000) { names() == listOf("Gamma", "Gamma copy") }
        // A text field holding "Gamma copy" appears for the duplicate; Escape closes it and leaves
        // that name in place.
        rule.waitFor(3000) { rule.onAllNodes(hasSetTextAction() and hasText("Gamma copy")).fetchSemanticsNodes().isNotEmpty() }
        keys { pressKey(Key.Escape) }

        contextMenu("Gamma", "Delete")
        // Deleting asks for confirmation and names both the fit and its ship.
        rule.onNodeWithText("Delete Gamma (Rifter)?").assertExists()
        rule.onNodeWithText("Delete").performClick()
        rule.waitFor(3000) { names() == listOf("Gamma copy") }
    }

    @Test
    fun copiedFitPastesBackAsNewFit() {
        val alpha = fit("Alpha")
        start()
        // runOnIdle runs the call once composition is idle.
        rule.runOnIdle { windowManager.openFitInMainWindow(alpha) }
        // Ctrl+Shift+C copies the open fit as text beginning with the header "[Rifter, Alpha]".
        keys { cmdShift(Key.C) }
        rule.waitFor(3000) { clipboard.clip != null }
        assertTrue(clipboard.clip!!.text.startsWith("[Rifter, Alpha]"))
        // Ctrl+Shift+V pastes the text back as a second fit, which then replaces Alpha in the main
        // window.
        keys { cmdShift(Key.V) }
        rule.waitFor(3000) { names().size == 2 && windowManager.fitHandleInMainWindow != alpha }
        // The pasted fit is the second handle in the list.
        assertEquals(IxlavikContext.fits.handles[1], windowManager.fitHandleInMainWindow)
    }

    @Test
    fun pastingWithoutFitTextSaysWhy() {
        start()
        // The clock advances only when moved by hand, here by 5000 ms between the two pastes.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("Paste fit from clipboard", substring = true).performClick()
        // With nothing in the clipboard, the paste shows a message saying so.
        awaitText("No text in the clipboard")
        rule.mainClock.advanceTimeBy(5000)
        clipboard.clip = AnnotatedString("hello")
        keys { cmdShift(Key.V) }
        // Text that is not a fit shows a different message and creates no fit.
        awaitText("No fit detected in the clipboard")
        assertEquals(emptyList<String>(), names())
    }

    @Test
    fun fitsAndWindowsComeBackAfterRestart() {
        val alpha = fit("Alpha")
        val beta = fit("Beta")
        start()
        rule.runOnIdle { windowManager.openFitInMainWindow(alpha) }
        contextMenu("Beta", "Open in New Window")
        // The restart below reads the settings file, so the save must finish first.
        runBlocking { settings.awaitSaved() }
        // Loading again stands for a restart, and the window manager is rebuilt from the saved
        // settings.
        load()
        assertEquals(listOf("Alpha", "Beta"), names())
        assertEquals("Alpha", windowManager.fitHandleInMainWindow!!.name)
        // The fit that was opened in a new window comes back as a secondary window.
        assertEquals(listOf(beta.fitId), windowManager.openSecondaryFitWindowSettings.map { it.fitId })
    }

    @Test
    fun statusBarButtonsOpenTheirWindows() {
        start()
        rule.onNodeWithText("Tranquility has 23456 players online").assertExists()
        rule.onNodeWithContentDescription("Show Market Tree").performClick()
        rule.onNodeWithContentDescription("Show Graphs").performClick()
        rule.runOnIdle {
            // Each status bar button opens its window, and the graphs window opens on the Damage
            // pane.
            assertTrue(windowManager.marketTreeWindowState is SimpleSavedWindowState.Open)
            assertEquals(GraphsWindowPane.Damage, windowManager.graphsWindowPane)
        }
    }

    @Test
    fun xmlImportDialogShowsTheErrorOrImportsTheFits() {
        fun file(name: String, text: String) = File(tempFolder.root, name).apply { writeText(text) }
        // Holds the file to import: the dialog is shown while it is non-null, and its dismiss
        // callback sets it to null.
        val xmlFile = mutableStateOf<File?>(file("broken.xml", "<fittings><fitting"))
        start {
            val scope = rememberCoroutineScope()
            // Import hands the fits to importFits in a coroutine, and dismissing clears the state.
            xmlFile.value?.let { ImportFitsFromXmlDialog(it, { fits -> scope.launch { importFits(fits) } }, { xmlFile.value = null }) }
        }
        // A cut-off XML file shows a read error and leaves Import disabled.
        awaitText("Error reading fits:")
        rule.onNodeWithText("Import").assertIsNotEnabled()
        // Setting a new file recomposes the dialog with it, and the dialog now finds one fit.
        xmlFile.value = file("fits.xml", "<fittings><fitting name=\"X\"><shipType value=\"Rifter\"/></fitting></fittings>")
        awaitText("1 fit found")
        rule.onNodeWithText("Import").performClick()
        // Importing adds fit X and closes the dialog by clearing the state.
        rule.waitFor(3000) { names() == listOf("X") && xmlFile.value == null }
    }

    companion object {
        /**
         * Loaded lazily on first use and kept for every test in the class.
         */
        val eveData by lazy { EveData.load() }
    }
}
