/*
 * Returns a module's decloak targeting delay property when it is one of the given affected
 * properties, and null otherwise.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesTargetingDelayAfterDecloaking {

    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // Modules are checked in the order fit.modules.all gives, so the first matching module
        // wins.
        for (module in fit.modules.all) {
            if (module.decloakTargetingDelay in affectedProperties) {
                return module.decloakTargetingDelay
            }
        }

        return null
    }
}
