/*
 * Serves a charge's explosion range attribute property as the bomb explosion range, or null when
 * it is absent.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object ModuleEffectSourcesBombExplosionRangeProperty : @Composable (Charge) -> AttributeProperty<Double>? {
	@Composable
	override fun invoke(
		charge: Charge,
	): AttributeProperty<Double>? = charge.explosionRange
}
