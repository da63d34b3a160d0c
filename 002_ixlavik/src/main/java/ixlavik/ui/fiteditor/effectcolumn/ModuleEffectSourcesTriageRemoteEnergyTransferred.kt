/*
 * Returns the energy-transferred property of the first module, in fit order, that is a remote
 * capacitor transmitter and whose property is affected, or null otherwise.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteCapacitorTransmitter
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Energy transferred by the first of the fit's remote capacitor transmitters whose amount is affected. */
internal object ModuleEffectSourcesTriageRemoteEnergyTransferred {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            val property: AttributeProperty<*>? = with(IxlavikContext.eveData) {
                if (isRemoteCapacitorTransmitter(module.type)) module.energyTransferred else null
            }
            // Non-transmitters give null, which the non-null set never contains, so the scan moves
            // on to the next module.
            if (property in affectedProperties) property else null
        }
}
