/*
 * Exposes a charge's base scan range attribute property as an effect value, or null if the charge
 * lacks one.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object ModuleEffectSourcesBaseScanRange : @Composable (Charge) -> AttributeProperty<Double>? {
	@Composable
	override fun invoke(
		charge: Charge,
	): AttributeProperty<Double>? = charge.baseScanRange
}
