/*
 * Composable function object that returns the module's armorHpRepairedPerClip value unchanged,
 * null included, without reading the fit argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAncillaryArmorRepairerActivationsPerClip : @Composable (Fit, Module) -> Module.ValuePerClip<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): Module.ValuePerClip<Double>? =
        module.armorHpRepairedPerClip
}
