package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Scans every fitted module's loaded charge for the first missile explosion radius
 * property that is in [affectedProperties].
 */
internal object MissileExplosionRadiusEffectSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            val property = charge.missileExplosionRadius ?: continue
            // The first match in module order wins, and later charges are never checked.
            if (property in affectedProperties) return property
        }
        // Also reached when no modules are fitted or none has a charge loaded.
        return null
    }
}
