/*
 * Converts a module's per-second shield boost into effective hit points.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ShieldEhpBoostRate: @Composable (Fit, Module) -> Double? =
    { fit, module ->
        with(fit.defenses.shield) {
            // A null rate yields null and skips toEhp.
            module.shieldHpBoostedPerSecond?.let { toEhp(it) }
        }
    }
