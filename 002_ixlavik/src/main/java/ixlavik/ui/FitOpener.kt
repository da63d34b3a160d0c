package ixlavik.ui

import ixlavik.FitHandle
import ixlavik.IxlavikWindowManager

/**
 * Opens fits from the main window's fit list.
 */
class FitOpener(private val windowManager: IxlavikWindowManager) {

    /** Brings the fit's secondary window to front if it has one; otherwise shows the fit in the main window. */
    fun openFitPreferCurrentWindow(fitHandle: FitHandle) {
        // A fit already in its own window is raised there rather than also being shown in the main
        // window.
        if (windowManager.isOpenInSecondaryWindow(fitHandle))
            windowManager.openFitInSecondaryWindow(fitHandle)
        else
            windowManager.openFitInMainWindow(fitHandle)
    }

    fun openFitInSecondaryWindow(fitHandle: FitHandle) {
        windowManager.openFitInSecondaryWindow(fitHandle)
    }
}
