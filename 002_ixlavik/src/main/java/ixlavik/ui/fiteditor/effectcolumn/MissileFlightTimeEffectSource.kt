package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Scans every fitted module's loaded charge for the first missile flight time
 * property that is in [affectedProperties].
 */
internal object MissileFlightTimeEffectSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            // Empty slots and charges lacking flight time are passed over without ending the loop.
            val charge = module.loadedCharge ?: continue
            val property = charge.missileFlightTime ?: continue
            if (property in affectedProperties) return property
        }
        // Null on an empty affected set.
        return null
    }
}
