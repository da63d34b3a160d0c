/*
 * Searches the fit's modules in order and returns the first module's own scanResolutionBonus
 * property found in the given set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesScanResolutionDampening : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            // The module itself is read, so modules without a charge are still checked.
            val affectingProperty = module.scanResolutionBonus
            if (affectedProperties.contains(affectingProperty)) {
                return affectingProperty
            }
        }
        // Null when nothing matches.
        return null
    }
}
