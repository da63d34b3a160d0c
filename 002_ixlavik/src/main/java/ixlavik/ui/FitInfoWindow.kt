/*
 * Looks up the engine fit for a fit handle and opens the item info window for its ship.
 */
package ixlavik.ui

import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Fit

internal suspend fun showFitInfoWindow(fitHandle: FitHandle, windowManager: IxlavikWindowManager) {
    val engineFit: Fit = IxlavikContext.fits.engineFitOf(fitHandle)
    windowManager.showItemInfoWindow(engineFit.ship)
}
