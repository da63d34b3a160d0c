package ixlavik

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.application
import eve.data.EveData
import ixlavik.ui.EveItemInfoWindows
import ixlavik.ui.FitWindows
import ixlavik.ui.MainWindowContent
import ixlavik.ui.market.MarketTreeWindow
import kotlinx.coroutines.runBlocking
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the program: loads the settings (from the folder named by the "ixlavik.dataDir" system property, else
 * ~/.ixlavik) and the game's data, then shows the main window and the fit windows that were open.
 */
fun main() {
    val dataDir = ixlavikDataDir
    val settings = try {
        dataDir.mkdirs()
        IxlavikSettings.load(File(dataDir, "settings.json")).also {
            IxlavikContext.initialize(EveData.load(), it, dataDir)
        }
    } catch (e: Exception) {
        System.err.println("Ixlavik could not start: data folder $dataDir")
        e.printStackTrace()
        exitProcess(1)
    }

    application(exitProcessOnExit = false) {
        val windowManager = remember { IxlavikWindowManager(settings) }
        CompositionLocalProvider(LocalIxlavikWindowManager provides windowManager) {
            IxlavikWindow(
                onCloseRequest = ::exitApplication,
                state = windowManager.mainWindowState,
                title = "Ixlavik",
            ) {
                MainWindowContent()
            }
            FitWindows()
            EveItemInfoWindows()
            MarketTreeWindow()
        }

        // Save the main window's bounds, as rememberWindowStateAndUpdateSettings does for the other windows
        LaunchedEffect(windowManager) {
            val state = windowManager.mainWindowState
            snapshotFlow { state.position to state.size }.collect { (position, size) ->
                if (state.isMinimized || (state.placement != WindowPlacement.Floating))
                    return@collect
                if (position is WindowPosition.Absolute)
                    settings.mainWindow.position = position
                settings.mainWindow.size = size
            }
        }
    }

    runBlocking { settings.awaitSaved() }
    exitProcess(0)
}
