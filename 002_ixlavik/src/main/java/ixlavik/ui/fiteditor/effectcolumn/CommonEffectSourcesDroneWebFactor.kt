/*
 * Finds the first drone speedFactorBonus property, in fit.drones.all order, that is among the
 * affected properties, else null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneWebFactor {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        return fit.drones.all
            .firstNotNullOfOrNull { drone ->
                drone.speedFactorBonus?.takeIf { affectedProperties.contains(it) }
            }
    }
}
