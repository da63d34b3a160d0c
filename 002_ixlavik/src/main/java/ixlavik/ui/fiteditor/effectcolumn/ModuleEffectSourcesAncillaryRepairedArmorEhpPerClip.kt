/*
 * Expresses the armor HP a module repairs as effective HP per clip, converted through the fit's
 * current armor defenses.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAncillaryRepairedArmorEhpPerClip : @Composable (Fit, Module) -> Module.ValuePerClip<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): Module.ValuePerClip<Double>? {
        val armor = fit.defenses.armor
        // armorHpRepairedValue goes straight to toEhp without unwrapping, and a null value returns
        // null without calling perClip.
        return module.armorHpRepairedValue?.let { hp ->
            module.perClip(armor.toEhp(hp))
        }
    }
}
