/*
 * Returns the module's energy transferred per second as a plain Double rather than an attribute
 * property, passing any null straight through.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun ModuleEffectSourcesEnergyTransferredPerSecondProperty(
    fit: Fit,
    module: Module,
): Double? {
    return module.energyTransferredPerSecond
}
