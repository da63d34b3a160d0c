/*
 * Finds the first drone MWD speed property, in fit.drones.all order, that is among the affected
 * properties, else null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesDroneSpeed {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        return fit.drones.all
            .firstNotNullOfOrNull { drone ->
                drone.mwdSpeed?.takeIf { affectedProperties.contains(it) }
            }
    }
}
