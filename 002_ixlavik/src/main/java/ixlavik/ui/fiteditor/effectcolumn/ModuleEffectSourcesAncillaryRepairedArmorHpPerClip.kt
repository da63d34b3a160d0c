/*
 * Composable function object that hands back the module's armorHpRepairedPerClip value directly,
 * null included, ignoring the fit it receives.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAncillaryRepairedArmorHpPerClip : @Composable (Fit, Module) -> Module.ValuePerClip<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): Module.ValuePerClip<Double>? =
        module.armorHpRepairedPerClip
}
