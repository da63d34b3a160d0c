/*
 * Returns a module's missile flight time bonus as a Double attribute property, or null, for
 * composable callers.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesMissileFlightTimeBonusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? {
        return module.missileFlightTimeBonus
    }
}
