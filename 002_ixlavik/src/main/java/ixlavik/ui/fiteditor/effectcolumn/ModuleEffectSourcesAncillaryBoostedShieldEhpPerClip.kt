/*
 * Expresses the shield HP a module boosts as effective HP per clip, weighting it by the fit's
 * current shield defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAncillaryBoostedShieldEhpPerClip : @Composable (Fit, Module) -> Module.ValuePerClip<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): Module.ValuePerClip<Double>? {
        val shield = fit.defenses.shield
        // A null shieldHpBoosted yields null here, so the shield EHP conversion and the perClip
        // wrapping are skipped.
        return module.shieldHpBoosted?.let { hp ->
            module.perClip(shield.toEhp(hp.value.toDouble()))
        }
    }
}
