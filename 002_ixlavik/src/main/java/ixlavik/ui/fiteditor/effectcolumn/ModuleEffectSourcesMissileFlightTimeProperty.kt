/*
 * Reads a charge's missile flight time as a Double attribute property, or null; it takes a charge
 * rather than a fit and module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object ModuleEffectSourcesMissileFlightTimeProperty {
    @Composable
    operator fun invoke(charge: Charge): AttributeProperty<Double>? {
        return charge.missileFlightTime
    }
}
