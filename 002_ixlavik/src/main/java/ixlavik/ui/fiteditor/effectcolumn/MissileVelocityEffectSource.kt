package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Scans every fitted module's loaded charge for the first missile velocity
 * property that is in [affectedProperties].
 */
internal object MissileVelocityEffectSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            val property = charge.missileVelocity ?: continue
            // Only membership in the affected set matters; the property's value is never read.
            if (property in affectedProperties) return property
        }
        // Null when no loaded charge qualifies.
        return null
    }
}
