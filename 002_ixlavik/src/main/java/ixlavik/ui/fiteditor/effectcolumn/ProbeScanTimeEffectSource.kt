package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Scans every fitted module's loaded charge for the first missile flight time
 * property that is in [affectedProperties].
 */
internal object ProbeScanTimeEffectSource {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            val charge = module.loadedCharge ?: continue
            val property = charge.missileFlightTime ?: continue
            // The first match in module order wins; with no match, or no modules, the result is
            // null.
            if (property in affectedProperties) return property
        }
        return null
    }
}
