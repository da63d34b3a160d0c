/*
 * Returns the module's mining info to composable code, the same property that
 * ModuleEffectSourcesMiningInfoProperty reads.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesMiningResidueProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): MiningInfo? {
        return module.miningInfo
    }
}
