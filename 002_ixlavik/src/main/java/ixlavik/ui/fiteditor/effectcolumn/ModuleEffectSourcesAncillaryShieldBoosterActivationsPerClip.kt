/*
 * Composable function object that returns the module's shieldHpBoostedPerClip value as is, null
 * included, without consulting the fit argument.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAncillaryShieldBoosterActivationsPerClip : @Composable (Fit, Module) -> Module.ValuePerClip<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): Module.ValuePerClip<Double>? =
        module.shieldHpBoostedPerClip
}
