/*
 * Passes through the module's scan resolution bonus property, ignoring the fit, so the result is
 * null whenever the module lacks that bonus.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ScanResolutionBonusPropertyEffect {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
        module.scanResolutionBonus
}
