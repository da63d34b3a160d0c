/*
 * Reads a charge's missile explosion radius as a Double attribute property, or null; it needs only
 * the charge.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object ModuleEffectSourcesMissileExplosionRadiusProperty {
    @Composable
    operator fun invoke(charge: Charge): AttributeProperty<Double>? {
        return charge.missileExplosionRadius
    }
}
