/*
 * Returns the module's energy transferred as an attribute property, or null exactly when the
 * module's own property is null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun ModuleEffectSourcesEnergyTransferredProperty(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? {
    return module.energyTransferred
}
