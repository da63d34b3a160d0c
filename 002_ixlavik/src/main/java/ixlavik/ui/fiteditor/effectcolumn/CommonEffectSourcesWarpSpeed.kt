/*
 * Returns the ship's warp speed property for the given fit; the result is never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesWarpSpeed {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.ship.warpSpeed
    }
}
