/*
 * Reads the warp disruption strength property directly from the given module, with no use of the
 * fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Warp disruption strength — the module's own value. */
internal object ModuleEffectSourcesWarpDisruptionStrengthProperty {
    /**
     * An integer property, and a null one is returned as is.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Int>? =
        module.warpDisruptionStrength
}
