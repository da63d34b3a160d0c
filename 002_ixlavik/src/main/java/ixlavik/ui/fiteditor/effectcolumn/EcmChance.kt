package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.jamChance

/**
 * Jam chance from this group alone, with the strength applied to the first SensorType entry; fit
 * unused.
 */
internal fun ecmChance(
    targetSensorStrength: Double
): @Composable (Fit, DroneGroup) -> Double? =
    { _: Fit, droneGroup: DroneGroup ->
        jamChance(
            SensorType.entries.first(),
            targetSensorStrength,
            ecmDrones = listOf(droneGroup)
        )
    }
