/*
 * Reads the whole group's total volley damage from the drone group.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

/**
 * The fit parameter is not used.
 */
internal val droneVolleyDamage: @Composable (Fit, DroneGroup) -> Double? =
    { _: Fit, droneGroup: DroneGroup ->
        droneGroup.totalVolleyDamage
    }
