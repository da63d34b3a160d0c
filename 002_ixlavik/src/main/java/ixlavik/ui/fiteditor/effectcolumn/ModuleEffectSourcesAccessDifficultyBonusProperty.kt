/*
 * Exposes a module's access difficulty bonus attribute property to the fit editor's effect column
 * as a composable call, passing null through unchanged and ignoring the fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesAccessDifficultyBonusProperty : @Composable (Fit, Module) -> AttributeProperty<Double>? {

    @Composable
    override fun invoke(fit: Fit, module: Module): AttributeProperty<Double>? =
        module.accessDifficultyBonus
}
