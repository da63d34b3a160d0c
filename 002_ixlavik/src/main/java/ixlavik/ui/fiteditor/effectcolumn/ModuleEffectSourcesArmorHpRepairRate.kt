/*
 * Returns a module's raw armor HP repaired per second, with no EHP conversion, or null when the
 * module has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesArmorHpRepairRate : @Composable (Fit, Module) -> Double? {
	@Composable
	override fun invoke(
		fit: Fit,
		module: Module,
	): Double? = module.armorHpRepairedPerSecond
}
