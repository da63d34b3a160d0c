/*
 * Hands back the drone group's speed factor bonus property untouched; the fit argument is ignored
 * entirely.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneSpeedFactorBonus: @Composable (Fit, DroneGroup) -> AttributeProperty<Double>? = { _, droneGroup ->
    droneGroup.speedFactorBonus
}
