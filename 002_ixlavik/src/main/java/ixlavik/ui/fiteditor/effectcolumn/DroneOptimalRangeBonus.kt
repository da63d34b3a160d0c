/*
 * Passes the drone group's optimal range bonus property straight through; the fit is ignored and
 * null propagates.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneOptimalRangeBonus: @Composable (Fit, DroneGroup) -> AttributeProperty<Double>? = { _, droneGroup ->
    droneGroup.optimalRangeBonus
}
