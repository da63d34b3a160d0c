package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

// The module's ECM strength against the sensor type of the fit itself
@Composable
internal fun ModuleEffectSourcesEcmStrengthTowardFit(
    fit: Fit,
    module: Module,
): AttributeProperty<Double>? {
    // The lookup key is the fit's own sensor type, so changing the fit's sensors changes which
    // strength is returned.
    val sensorType: SensorType = fit.targeting.sensors.type

    // Null when the module has no strength for that sensor type, and then no strength row is
    // shown.
    return module.ecmStrength[sensorType]
}
