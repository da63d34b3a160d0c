/*
 * Returns the module's explosion velocity bonus as a nullable attribute property, read straight
 * from the module with no adjustment from the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun ModuleEffectSourcesExplosionVelocityBonusProperty(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? {
    return module.explosionVelocityBonus
}
