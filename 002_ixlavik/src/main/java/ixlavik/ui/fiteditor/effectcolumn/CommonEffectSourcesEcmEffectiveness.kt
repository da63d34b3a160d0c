/*
 * Returns the first module ECM strength property, in fit.modules.all order, found among the
 * affected properties, or null.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesEcmEffectiveness {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        for (module in fit.modules.all) {
            // The ECM strength of the first sensor type the module has one for
            val strength = SensorType.entries
                .firstNotNullOfOrNull { sensorType -> module.ecmStrength[sensorType] }
            // Only one strength per module is tested; a null strength never matches, so that
            // module is passed over.
            if (strength in affectedProperties) {
                return strength
            }
        }
        return null
    }
}
