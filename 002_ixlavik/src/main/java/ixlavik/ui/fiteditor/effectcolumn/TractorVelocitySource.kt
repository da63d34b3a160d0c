/*
 * Composable source that hands back the module's maximum tractor velocity property, or null where
 * the module holds none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TractorVelocitySource {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module
    ): AttributeProperty<Double>? =
        module.maxTractorVelocity
}
