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
import ixlavik.tournaments.TournamentDescriptor
import ixlavik.ui.EveItemInfoWindowState
import ixlavik.ui.graphs.GraphsWindowPane
import ixlavik.ui.showFitInfoWindow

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

    /** The fit shown in the main window; null when none, or when it was deleted. */
    val fitHandleInMainWindow: FitHandle?
        get() = settings.mainWindow.fitId?.let { IxlavikContext.fits.handleById(it) }

    fun openFitInMainWindow(fitHandle: FitHandle) {
        settings.mainWindow.fitId = fitHandle.fitId
    }

    /** The settings of the secondary fit windows; those of deleted fits are removed. */
    val openSecondaryFitWindowSettings: List<IxlavikSettings.FitWindowSettings>
        get() {
            val (open, ofDeletedFits) = settings.secondaryFitWindows.partition { windowSettings ->
                windowSettings.fitId?.let { IxlavikContext.fits.handleById(it) } != null
            }
            ofDeletedFits.forEach(settings::removeSecondaryFitWindow)
            return open
        }

    /** The windows of the secondary fit windows, by fit id. */
    private val secondaryFitWindows = mutableMapOf<Int, ComposeWindow>()

    private fun secondaryFitWindowSettings(fitHandle: FitHandle) =
        settings.secondaryFitWindows.find { it.fitId == fitHandle.fitId }

    fun isOpenInSecondaryWindow(fitHandle: FitHandle) = secondaryFitWindowSettings(fitHandle) != null

    /** Opens a window showing [fitHandle]; one already showing it is brought to front. */
    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        if (isOpenInSecondaryWindow(fitHandle))
            secondaryFitWindows[fitHandle.fitId]?.bringToFront()
        else
            settings.addSecondaryFitWindow(fitHandle.fitId)
    }

    fun setSecondaryFitWindow(fitHandle: FitHandle, window: ComposeWindow?) {
        if (window == null)
            secondaryFitWindows.remove(fitHandle.fitId)
        else
            secondaryFitWindows[fitHandle.fitId] = window
    }

    fun closeSecondaryFitWindow(fitHandle: FitHandle) {
        secondaryFitWindowSettings(fitHandle)?.let(settings::removeSecondaryFitWindow)
    }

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

    suspend fun showShipInfo(fitHandle: FitHandle) = showFitInfoWindow(fitHandle, this)

    /** Opens the settings window; it joins the program with the settings UI, until then nothing shows. */
    fun showSettingsWindow() {
    }

    /** The pane shown in the graphs window; null when it is closed. */
    var graphsWindowPane: GraphsWindowPane? by mutableStateOf(null)
        private set

    /** The fit the graphs window starts with: the one in the main window when it opened. */
    var graphsWindowInitialFitHandle: FitHandle? by mutableStateOf(null)
        private set

    private var graphsWindow: ComposeWindow? = null

    fun showGraphsWindow(pane: GraphsWindowPane) {
        if (graphsWindowPane != null)
            graphsWindow?.bringToFront()
        else
            graphsWindowInitialFitHandle = fitHandleInMainWindow
        graphsWindowPane = pane
    }

    fun closeGraphsWindow() {
        graphsWindowPane = null
        graphsWindowInitialFitHandle = null
    }

    fun setGraphsWindow(window: ComposeWindow?) {
        graphsWindow = window
    }

    private val tournamentWindowOpenState = SimpleSavedWindowState.Open(settings.tournamentWindow)

    /** Open when the settings name a tournament to show. */
    val tournamentWindowState: SimpleSavedWindowState
        get() = if (settings.tournamentWindow.tournamentId != null) tournamentWindowOpenState
            else SimpleSavedWindowState.Closed

    fun showTournamentWindow(descriptor: TournamentDescriptor) {
        tournamentWindowOpenState.composeWindow?.bringToFront()
        settings.tournamentWindow.tournamentId = descriptor.id
    }

    fun closeTournamentWindow() {
        settings.tournamentWindow.tournamentId = null
        tournamentWindowOpenState.composeWindow = null
    }
}

/** The fit shown in the window, which must exist. */
fun IxlavikSettings.FitWindowSettings.requireFitHandle(): FitHandle = IxlavikContext.fits.handleById(fitId!!)!!
