/*
 * Composable source that returns a module's structure HP repaired per second, read straight from
 * the module.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object StructureHpRepairRateSource {
    @Composable
    operator fun invoke(fit: Fit, module: Module) = module.structureHpRepairedPerSecond
}
