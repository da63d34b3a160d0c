package ixlavik.ui

import androidx.compose.material.SnackbarHostState
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.window.FrameWindowScope
import eve.data.ShipType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.StoredFit
import ixlavik.formats.parseEft
import kotlinx.coroutines.awaitCancellation

/**
 * Adds the fit in the clipboard's EFT text and opens it; a snackbar says why when there is none.
 */
suspend fun importFitFromClipboard(
    clipboardManager: ClipboardManager,
    fitOpener: FitOpener,
    snackbarHost: SnackbarHostState,
) {
    val text = clipboardManager.getText()?.text
    // Blank text counts as none, and no parse is tried.
    if (text.isNullOrBlank()) {
        snackbarHost.showSnackbar("No text in the clipboard")
        return
    }
    val fit = parseEft(text, IxlavikContext.eveData)
    // parseEft returns null when the text holds no fit.
    if (fit == null) {
        snackbarHost.showSnackbar("No fit detected in the clipboard")
        return
    }
    // The fit is stored first. The handle returned by add is what gets opened.
    fitOpener.openFitPreferCurrentWindow(IxlavikContext.fits.add(fit))
}

suspend fun createFit(fitName: String, ship: ShipType, fitOpener: FitOpener) {
    fitOpener.openFitPreferCurrentWindow(IxlavikContext.fits.create(fitName, ship))
}

suspend fun deleteFits(fits: Collection<FitHandle>) {
    IxlavikContext.fits.delete(fits)
}

suspend fun importFits(fits: List<StoredFit>) {
    IxlavikContext.fits.addAll(fits)
}

/**
 * Lets the window manager bring the fit's window to front, for as long as the calling coroutine runs.
 */
suspend fun syncFitWindow(windowManager: IxlavikWindowManager, fitHandle: FitHandle, windowScope: FrameWindowScope) {
    // Registers the window. The finally block unregisters it whether the coroutine is cancelled or
    // fails.
    windowManager.setSecondaryFitWindow(fitHandle, windowScope.window)
    try {
        // Suspends until the calling coroutine is cancelled.
        awaitCancellation()
    } finally {
        windowManager.setSecondaryFitWindow(fitHandle, null)
    }
}
