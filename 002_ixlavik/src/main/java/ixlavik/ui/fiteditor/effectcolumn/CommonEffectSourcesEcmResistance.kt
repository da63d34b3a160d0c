/*
 * Always returns the fit's ECM resistance property, with no check against any set of affected
 * properties.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesEcmResistance {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.electronicWarfare.ecmResistance
    }
}
