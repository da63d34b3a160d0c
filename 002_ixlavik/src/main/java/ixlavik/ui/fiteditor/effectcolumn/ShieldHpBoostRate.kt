/*
 * Returns a module's raw per-second shield boost, not converted to effective hit points.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ShieldHpBoostRate: @Composable (Fit, Module) -> Double? =
    { _, module -> module.shieldHpBoostedPerSecond }
