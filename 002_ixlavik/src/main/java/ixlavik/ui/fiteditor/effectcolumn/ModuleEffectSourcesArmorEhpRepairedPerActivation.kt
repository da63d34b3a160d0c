/*
 * Converts the armor HP a module repairs in one activation into effective HP through the fit's
 * armor.toEhp, and a null amount stays null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesArmorEhpRepairedPerActivation : @Composable (Fit, Module) -> Double? {
	@Composable
	override fun invoke(
		fit: Fit,
		module: Module,
	): Double? {
		val armor = fit.defenses.armor
		return module.armorHpRepairedValue?.let { armor.toEhp(it) }
	}
}
