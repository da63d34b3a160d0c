/*
 * Composable function object returning the module's shieldHpBoostedPerClip value unchanged, null
 * included; the fit passed in goes unread.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAncillaryShieldBoosterTimePerClip : @Composable (Fit, Module) -> Module.ValuePerClip<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): Module.ValuePerClip<Double>? =
        module.shieldHpBoostedPerClip
}
