/*
 * Reads structure HP repaired per second straight from a drone group.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

/**
 * Takes the fit only to match the shared signature and never reads it.
 */
internal val droneStructureHpRepairRate: @Composable (Fit, DroneGroup) -> Double? =
    { _: Fit, droneGroup: DroneGroup ->
        droneGroup.structureHpRepairedPerSecond
    }
