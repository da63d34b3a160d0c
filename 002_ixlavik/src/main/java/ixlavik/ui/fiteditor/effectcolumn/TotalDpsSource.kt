/*
 * Composable source that returns the module's damage per second exactly as the module reports it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object TotalDpsSource {

    @Composable
    operator fun invoke(
        fit: Fit,
        module: Module
    ) = module.dps
}
