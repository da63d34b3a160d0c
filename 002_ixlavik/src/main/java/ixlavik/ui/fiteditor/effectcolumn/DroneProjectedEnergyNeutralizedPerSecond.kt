/*
 * Gives the drone group's energy neutralization per second, or null when the group neutralizes
 * nothing.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

// Scaled by the fit's energy neutralization resistance
internal val droneProjectedEnergyNeutralizedPerSecond: @Composable (Fit, DroneGroup) -> Double? = { fit, droneGroup ->
    droneGroup.energyNeutralizedPerSecond?.let {
        // The rate is already a plain Double, unlike the per-activation amount, so only the
        // resistance needs unwrapping.
        it * fit.electronicWarfare.energyNeutralizationResistance.value
    }
}
