/*
 * Scales a module's neutralized energy by the fit's neutralization resistance, or yields null when
 * the module has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ProjectedEnergyNeutralizedEffect {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? =
        module.energyNeutralized?.let {
            // For example, 600 neutralized times a resistance value of 0.5 gives 300.
            it.value * fit.electronicWarfare.energyNeutralizationResistance.value
        }
}
