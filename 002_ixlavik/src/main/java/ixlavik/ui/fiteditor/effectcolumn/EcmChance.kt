package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.jamChance

/**
 * Jam chance from this group alone, against the sensor type of the fit.
 */
internal fun ecmChance(
    targetSensorStrength: Double
): @Composable (Fit, DroneGroup) -> Double? =
    { fit: Fit, droneGroup: DroneGroup ->
        jamChance(
            fit.targeting.sensors.type,
            targetSensorStrength,
            ecmDrones = listOf(droneGroup)
        )
    }
