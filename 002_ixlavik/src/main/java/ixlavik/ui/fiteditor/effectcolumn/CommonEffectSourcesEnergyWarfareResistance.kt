/*
 * Always returns the fit's energy neutralization resistance property; unlike the drone and module
 * lookups, no affected-property filter applies.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesEnergyWarfareResistance {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.electronicWarfare.energyNeutralizationResistance
    }
}
