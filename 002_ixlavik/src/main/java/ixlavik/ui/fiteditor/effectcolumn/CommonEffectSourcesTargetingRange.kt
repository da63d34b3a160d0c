/*
 * Returns the fit's targeting range property directly, with no affected-property set and never
 * null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetingRange {

    @Composable
    operator fun invoke(fit: Fit): AttributeProperty<*> {
        return fit.targeting.targetingRange
    }
}
