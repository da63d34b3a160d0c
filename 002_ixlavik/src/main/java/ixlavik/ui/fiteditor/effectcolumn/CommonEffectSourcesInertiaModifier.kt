/*
 * Always returns the fit's propulsion inertia modifier property; it is never null and takes no
 * affected-property set.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesInertiaModifier {
    @Composable
    operator fun invoke(
        fit: Fit,
    ): AttributeProperty<*> {
        return fit.propulsion.inertiaModifier
    }
}
