package ixlavik

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.WindowState
import ixlavik.fitting.EveItem
import ixlavik.ui.EveItemInfoWindowState
import ixlavik.ui.graphs.GraphsWindowPane

val LocalIxlavikWindowManager = staticCompositionLocalOf<IxlavikWindowManager> {
    error("No IxlavikWindowManager provided")
}

/**
 * Which of the application's windows are open, and what they show.
 */
class IxlavikWindowManager(private val settings: IxlavikSettings) {

    val mainWindowState = WindowState(
        position = settings.mainWindow.position ?: WindowPosition.PlatformDefault,
        size = settings.mainWindow.size ?: DpSize(1280.dp, 800.dp),
    )

    var marketTreeWindowState: SimpleSavedWindowState by mutableStateOf(
        if (settings.marketTreeWindow.open) SimpleSavedWindowState.Open(settings.marketTreeWindow)
        else SimpleSavedWindowState.Closed
    )
        private set

    fun showMarketTreeWindow() {
        when (val state = marketTreeWindowState) {
            is SimpleSavedWindowState.Open -> state.composeWindow?.bringToFront()
            SimpleSavedWindowState.Closed -> {
                marketTreeWindowState = SimpleSavedWindowState.Open(settings.marketTreeWindow)
                settings.marketTreeWindow.open = true
            }
        }
    }

    fun closeMarketTreeWindow() {
        marketTreeWindowState = SimpleSavedWindowState.Closed
        settings.marketTreeWindow.open = false
    }

    private val itemInfoWindowStateList = mutableStateListOf<EveItemInfoWindowState>()

    val itemInfoWindowStates: List<EveItemInfoWindowState>
        get() = itemInfoWindowStateList

    /** Shows a window with information about [item]; an already shown one is brought to front. */
    fun showItemInfoWindow(item: EveItem<*>) {
        val state = itemInfoWindowStateList.find { it.item == item }
        if (state != null)
            state.window?.bringToFront()
        else
            itemInfoWindowStateList.add(EveItemInfoWindowState(item))
    }

    fun closeItemInfoWindow(state: EveItemInfoWindowState) {
        itemInfoWindowStateList.remove(state)
    }

    /** The pane shown in the graphs window; null when it is closed. */
    var graphsWindowPane: GraphsWindowPane? by mutableStateOf(null)
        private set

    /** The fit the graphs window's panes start with: the one in the main window when it was opened. */
    var graphsWindowInitialFitHandle: FitHandle? by mutableStateOf(null)
        private set

    private var graphsWindow: ComposeWindow? = null

    fun showGraphsWindow(pane: GraphsWindowPane) {
        if (graphsWindowPane != null)
            graphsWindow?.bringToFront()
        else
            graphsWindowInitialFitHandle = settings.mainWindow.fitId?.let { IxlavikContext.fits.handleById(it) }
        graphsWindowPane = pane
    }

    fun closeGraphsWindow() {
        graphsWindowPane = null
    }

    fun setGraphsWindow(window: ComposeWindow?) {
        graphsWindow = window
    }
}
