/*
 * Composable source that returns the module's volley damage, a nullable Double passed through
 * unchanged from the module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TotalVolleyDamageSource {

    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module
    ): Double? =
        module.volleyDamage
}
