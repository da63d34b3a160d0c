/*
 * Gives the drone group's projected energy neutralization per activation as a number, or null when
 * the group neutralizes nothing.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

// Scaled by the fit's energy neutralization resistance
internal val droneProjectedEnergyNeutralized: @Composable (Fit, DroneGroup) -> Double? = { fit, droneGroup ->
    droneGroup.energyNeutralized?.let {
        // Plain multiplication of the two values, e.g. 100 neutralized with a resistance value of
        // 0.7 yields 70.
        it.value * fit.electronicWarfare.energyNeutralizationResistance.value
    }
}
