/*
 * Searches the fit's modules in iteration order and returns the loaded charge's
 * baseMaxScanDeviation property from the first module whose property is in the given set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesScanDeviationEffect : @Composable (Fit, Set<AttributeProperty<*>>) -> AttributeProperty<*>? {
    @Composable
    override fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            // Modules without a loaded charge, or whose charge lacks the property, are skipped
            val affectingProperty = module.loadedCharge?.baseMaxScanDeviation ?: continue
            if (affectedProperties.contains(affectingProperty)) {
                // The first match ends the search, so if two modules match, the earlier one's
                // property wins.
                return affectingProperty
            }
        }
        // Reached when there are no modules, no charges, or no match.
        return null
    }
}
