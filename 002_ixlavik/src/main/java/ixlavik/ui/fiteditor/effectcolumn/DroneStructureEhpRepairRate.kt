/*
 * Converts the drone group's structure HP repaired per second into effective HP; null when nothing
 * is repaired.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneStructureEhpRepairRate: @Composable (Fit, DroneGroup) -> Double? = { fit, droneGroup ->
    with(fit.defenses.structure) {
        droneGroup.structureHpRepairedPerSecond?.let {
            // Resolved on the fit's structure via the with receiver, not on shield or another
            // layer.
            toEhp(it)
        }
    }
}
