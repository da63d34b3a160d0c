/*
 * Composable source that shows a module's drone damage bonus only while some drone in the module's
 * own fit has a damage multiplier.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TriageDroneDamageSource {
    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module
    ): AttributeProperty<Double>? =
        if (
            module.fit.drones.all.any { drone ->
                drone.damageMultiplier != null
            }
        ) {
            module.droneDamageBonus
        } else {
            // No drone has a damage multiplier, which includes a fit with no drones, so the column
            // gets null.
            null
        }
}
