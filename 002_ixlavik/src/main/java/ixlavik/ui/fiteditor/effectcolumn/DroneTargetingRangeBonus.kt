/*
 * Passes a drone group's targeting range bonus through as an attribute property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

/**
 * The fit is not used, and a null from the group is returned as is.
 */
internal val droneTargetingRangeBonus: @Composable (Fit, DroneGroup) -> AttributeProperty<Double>? =
    { _: Fit, droneGroup: DroneGroup ->
        droneGroup.targetingRangeBonus
    }
