/*
 * Converts a module's armor HP repaired per second into effective HP through the fit's
 * armor.toEhp, and returns null when the module reports no repair rate.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesArmorEhpRepairRate : @Composable (Fit, Module) -> Double? {
	@Composable
	override fun invoke(
		fit: Fit,
		module: Module,
	): Double? {
		val armor = fit.defenses.armor
		return module.armorHpRepairedPerSecond?.let { armor.toEhp(it) }
	}
}
