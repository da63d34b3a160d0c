package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Effect source for power output; returns the fit's total power property.
 */
internal object PowerOutputEffectSource {
    /**
     * Takes no affected set and returns non-null: it always uses the fit's own totals.
     */
    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> = fit.fitting.power.totalProperty
}
