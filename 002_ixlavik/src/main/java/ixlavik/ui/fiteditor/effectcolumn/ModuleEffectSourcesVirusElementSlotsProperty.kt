/*
 * Reads the virus element slots property straight off the given module, ignoring the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/** Virus element slots — the module's own value. */
internal object ModuleEffectSourcesVirusElementSlotsProperty {
    /**
     * A null property is returned as null.
     */
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Int>? =
        module.virusElementSlots
}
