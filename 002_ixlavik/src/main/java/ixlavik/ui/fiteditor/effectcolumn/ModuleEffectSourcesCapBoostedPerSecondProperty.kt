/*
 * Returns the capacitor amount a module boosts per second, read straight from the module, or null
 * when it has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesCapBoostedPerSecondProperty : @Composable (Fit, Module) -> Double? {
	@Composable
	override fun invoke(
		fit: Fit,
		module: Module,
	): Double? = module.capacitorBoostedPerSecond
}
