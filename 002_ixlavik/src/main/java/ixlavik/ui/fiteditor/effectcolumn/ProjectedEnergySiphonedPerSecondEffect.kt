/*
 * Multiplies the module's per-second energy transfer by the fit's neutralization resistance; a
 * module lacking that rate yields null and nothing is scaled.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ProjectedEnergySiphonedPerSecondEffect {
    @Composable
    operator fun invoke(fit: Fit, module: Module): Double? =
        module.energyTransferredPerSecond?.let {
            it * fit.electronicWarfare.energyNeutralizationResistance.value
        }
}
