/*
 * Reads the virus strength property directly from the module; the fit argument plays no part.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Virus strength — the module's own value. */
internal object ModuleEffectSourcesVirusStrengthProperty {
    /**
     * A null property is passed through unchanged.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
        module.virusStrength
}
