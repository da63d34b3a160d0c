/*
 * Returns the charge's base max scan deviation attribute property, taking only a charge rather
 * than a fit and a module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

@Composable
internal fun ModuleEffectSourcesMaxScanDeviation(
    charge: Charge,
): AttributeProperty<Double>? {
    return charge.baseMaxScanDeviation
}
