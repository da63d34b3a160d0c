/*
 * Returns a module's mjdShipJumpCap for composable callers; unlike the other module lookups here,
 * its value is an Int attribute property, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal object ModuleEffectSourcesMjfgShipJumpCapProperty {
    @Composable
    operator fun invoke(fit: Fit, module: Module): AttributeProperty<Int>? {
        return module.mjdShipJumpCap
    }
}
