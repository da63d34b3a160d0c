/*
 * Returns the module's falloff bonus attribute property directly, or null exactly when the
 * module's own property is null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

@Composable
internal fun ModuleEffectSourcesFalloffBonusProperty(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? {
    return module.falloffBonus
}
