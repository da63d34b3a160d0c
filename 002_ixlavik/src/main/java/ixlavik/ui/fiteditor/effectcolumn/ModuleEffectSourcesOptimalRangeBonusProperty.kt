/*
 * Returns a module's optimal range bonus as a Double attribute property, or null, for composable
 * callers.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesOptimalRangeBonusProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? {
        return module.optimalRangeBonus
    }
}
