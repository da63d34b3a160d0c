/*
 * Returns the drone group's scan resolution bonus property as is, without using the fit; null when
 * absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneScanResolutionBonus: @Composable (Fit, DroneGroup) -> AttributeProperty<Double>? = { _, droneGroup ->
    droneGroup.scanResolutionBonus
}
