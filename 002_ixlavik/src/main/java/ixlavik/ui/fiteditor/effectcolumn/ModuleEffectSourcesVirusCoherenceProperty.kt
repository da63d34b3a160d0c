/*
 * Reads the virus coherence property straight off the given module, without looking at the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Virus coherence — the module's own value. */
internal object ModuleEffectSourcesVirusCoherenceProperty {
    /**
     * A null property is passed through unchanged.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
        module.virusCoherence
}
