/*
 * Shows the graphs window only while the window manager names a pane to show. The window lists
 * every GraphsWindowPane entry beside the selected pane's content, and each pane keeps its own
 * saved state. Choosing an entry calls the manager's showGraphsWindow, and the manager's new pane
 * value is what selects it. The window is registered with the manager while it is composed.
 */
package ixlavik.ui.graphs

import androidx.compose.foundation.layout.width
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.rememberWindowState
import ixlavik.IxlavikWindow
import ixlavik.LocalIxlavikWindowManager
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.Panes

/**
 * The graphs window, shown while the window manager has a graphs pane to show.
 */
@Composable
fun GraphsWindow() {
    val windowManager = LocalIxlavikWindowManager.current
    // With no pane, nothing is emitted, so no window exists.
    val pane = windowManager.graphsWindowPane ?: return
    val initialFitHandle = windowManager.graphsWindowInitialFitHandle

    IxlavikWindow(
        onCloseRequest = windowManager::closeGraphsWindow,
        state = rememberWindowState(size = DpSize(1000.dp, 700.dp)),
        title = "Graphs",
    ) {
        // Each pane keeps its fits while another pane is shown
        val paneStates = rememberSaveableStateHolder()
        // The selection is read back from the manager, so a click shows a different pane only
        // after showGraphsWindow changes graphsWindowPane.
        Panes(
            panes = GraphsWindowPane.entries,
            listModifier = Modifier.width(IxlavikTheme.sizes.settingsPaneListWidth),
            listItem = { Text(it.displayName) },
            selectedKey = pane,
            onSelect = windowManager::showGraphsWindow,
        ) { selectedPane ->
            paneStates.SaveableStateProvider(selectedPane) {
                // Every pane is given the same initialFitHandle.
                selectedPane.content(initialFitHandle)
            }
        }

        // Keyed on the window, so a new window replaces the registration; onDispose clears it so
        // the manager is not left holding a disposed window.
        DisposableEffect(window) {
            windowManager.setGraphsWindow(window)
            onDispose { windowManager.setGraphsWindow(null) }
        }
    }
}
