/*
 * Returns the module's reactivation delay property unchanged, ignoring the fit; null means the
 * module has no such property.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ReactivationDelayEffect {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
        module.reactivationDelay
}
