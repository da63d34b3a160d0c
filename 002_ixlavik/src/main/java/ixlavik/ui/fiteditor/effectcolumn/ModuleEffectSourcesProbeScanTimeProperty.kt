package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Charge

internal object ModuleEffectSourcesProbeScanTimeProperty {
    /**
     * Takes only the charge; must be called from composable code.
     */
    @Composable
    operator fun invoke(charge: Charge): AttributeProperty<Double>? {
        // The probe's scan time is read from the charge's missile flight time attribute
        return charge.missileFlightTime
    }
}
