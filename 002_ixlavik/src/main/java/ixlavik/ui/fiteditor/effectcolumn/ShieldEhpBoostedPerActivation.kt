/*
 * Converts a module's per-activation shield boost into effective hit points.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ShieldEhpBoostedPerActivation: @Composable (Fit, Module) -> Double? =
    { fit, module ->
        with(fit.defenses.shield) {
            // Unwraps the property's value before toEhp; a null boost stays null.
            module.shieldHpBoosted?.let { toEhp(it.value) }
        }
    }
