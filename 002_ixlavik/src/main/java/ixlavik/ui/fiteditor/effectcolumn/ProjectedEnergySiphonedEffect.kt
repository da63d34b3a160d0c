/*
 * Scales the module's transferred energy by the fit's neutralization resistance, the same factor
 * the neutralizer effects use, and yields null without a transfer.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ProjectedEnergySiphonedEffect {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? =
        module.energyTransferred?.let {
            it.value * fit.electronicWarfare.energyNeutralizationResistance.value
        }
}
