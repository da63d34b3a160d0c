/*
 * Multiplies the module's per-second neutralization rate, a plain Double, by the fit's
 * neutralization resistance value, returning null without a rate.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ProjectedEnergyNeutralizedPerSecondEffect {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? =
        module.energyNeutralizedPerSecond?.let {
            it * fit.electronicWarfare.energyNeutralizationResistance.value
        }
}
