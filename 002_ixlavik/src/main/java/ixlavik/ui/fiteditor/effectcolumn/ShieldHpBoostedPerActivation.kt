/*
 * Returns the raw shield hit points one module activation boosts, or null when there are none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ShieldHpBoostedPerActivation: @Composable (Fit, Module) -> Double? =
    { _, module -> module.shieldHpBoosted?.value }
