/*
 * Exposes a charge's base scan sensor strength attribute property as an effect value, or null when
 * the charge has none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object ModuleEffectSourcesBaseScanSensorStrength : @Composable (Charge) -> AttributeProperty<Double>? {
	@Composable
	override fun invoke(
		charge: Charge,
	): AttributeProperty<Double>? = charge.baseScanSensorStrength
}
