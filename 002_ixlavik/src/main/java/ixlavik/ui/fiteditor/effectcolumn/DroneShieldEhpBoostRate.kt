/*
 * Converts the drone group's shield HP boosted per second into effective HP per second; null when
 * nothing is boosted.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneShieldEhpBoostRate: @Composable (Fit, DroneGroup) -> Double? = { fit, droneGroup ->
    with(fit.defenses.shield) {
        droneGroup.shieldHpBoostedPerSecond?.let {
            // Resolved on the fit's shield through the with receiver, so the shield drives the
            // conversion.
            toEhp(it)
        }
    }
}
