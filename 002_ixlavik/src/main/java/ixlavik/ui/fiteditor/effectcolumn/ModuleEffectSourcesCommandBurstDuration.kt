/*
 * Supplies a module's buff duration attribute property as the command burst duration, or null when
 * the module has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesCommandBurstDuration : @Composable (Fit, Module) -> AttributeProperty<Double>? {
	@Composable
	override fun invoke(
		fit: Fit,
		module: Module,
	): AttributeProperty<Double>? = module.buffDuration
}
