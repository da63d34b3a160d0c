/*
 * Returns the drone group's signature radius bonus property unchanged; the fit is ignored and null
 * means none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit

internal val droneSignatureRadiusBonus: @Composable (Fit, DroneGroup) -> AttributeProperty<Double>? = { _, droneGroup ->
    droneGroup.signatureRadiusBonus
}
