/*
 * Returns the drone group's mining info unchanged, ignoring the fit; null when the group has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneMiningResidue: @Composable (Fit, DroneGroup) -> MiningInfo? = { _, droneGroup ->
    droneGroup.miningInfo
}
