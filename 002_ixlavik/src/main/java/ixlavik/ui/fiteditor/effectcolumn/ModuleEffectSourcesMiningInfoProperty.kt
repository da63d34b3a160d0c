/*
 * Returns a module's mining info to composable code; the object is called like a function through
 * its invoke operator.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.MiningInfo
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesMiningInfoProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): MiningInfo? {
        // A null value passes through unchanged to the caller.
        return module.miningInfo
    }
}
