package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object RapidDeploymentPropmodSpeedFactorEffect {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? {
        // The first module whose speed factor bonus is among the affected properties
        for (module in fit.modules.all) {
            val property = module.speedFactorBonus
            // Only the first matching module in module order is returned. Null if no module's
            // speed factor bonus is affected.
            if (property in affectedProperties)
                return property
        }
        return null
    }
}
