/*
 * Returns the module's fuel consumption record unchanged as the consumption quantity, or null when
 * the module reports none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesConsumptionQuantityProperty : @Composable (Fit, Module) -> Module.FuelConsumption? {
	@Composable
	override fun invoke(
		fit: Fit,
		module: Module,
	): Module.FuelConsumption? = module.fuelConsumption
}
