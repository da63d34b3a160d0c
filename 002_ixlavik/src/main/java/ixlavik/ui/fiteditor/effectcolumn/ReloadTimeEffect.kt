/*
 * Returns the module's reload time property as is, ignoring the fit; null when the module defines
 * no reload time.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ReloadTimeEffect {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
        module.reloadTime
}
