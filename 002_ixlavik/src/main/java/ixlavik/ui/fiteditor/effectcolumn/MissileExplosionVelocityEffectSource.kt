package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Scans every fitted module's loaded charge for the first missile explosion velocity
 * property that is in [affectedProperties].
 */
internal object MissileExplosionVelocityEffectSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            // A charge without this attribute is skipped, not taken as a miss for the whole fit.
            val property = charge.missileExplosionVelocity ?: continue
            if (property in affectedProperties) return property
        }
        // Null on an empty affected set.
        return null
    }
}
