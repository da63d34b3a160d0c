/*
 * Returns the fit's electronic warfare target painter resistance property directly; the result is
 * never null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetPainterResistance {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.electronicWarfare.targetPainterResistance
    }
}
