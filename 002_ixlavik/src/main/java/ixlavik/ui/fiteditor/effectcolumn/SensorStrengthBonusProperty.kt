package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * The bonus for the sensor type of the fit's ship.
 */
internal val SensorStrengthBonusProperty: @Composable (Fit, Module) -> AttributeProperty<Double>? =
    { fit, module -> module.sensorStrengthBonus[fit.targeting.sensors.type] }
