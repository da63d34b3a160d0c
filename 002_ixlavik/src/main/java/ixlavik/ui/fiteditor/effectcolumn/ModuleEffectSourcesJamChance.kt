/*
 * Wraps the single module in a one-element list and passes it with the fit to jamChance, returning
 * its nullable result.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.jamChance

@Composable
internal fun ModuleEffectSourcesJamChance(
    fit: Fit,
    module: Module,
): Double? {
    return jamChance(fit, listOf(module))
}
