/*
 * Composable function object that returns the module's armorHpRepairedPerClip value as is, null
 * included; the fit passed in is never read.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAncillaryArmorRepairerTimePerClip : @Composable (Fit, Module) -> Module.ValuePerClip<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): Module.ValuePerClip<Double>? =
        module.armorHpRepairedPerClip
}
