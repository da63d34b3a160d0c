/*
 * Returns the raw shield HP boosted per second, with no effective HP conversion and no fit input.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneShieldHpBoostRate: @Composable (Fit, DroneGroup) -> Double? = { _, droneGroup ->
    droneGroup.shieldHpBoostedPerSecond
}
