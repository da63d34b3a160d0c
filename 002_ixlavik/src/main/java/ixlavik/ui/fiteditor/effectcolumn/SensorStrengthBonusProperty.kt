package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.SensorType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

/**
 * Only the bonus for the first SensorType entry is read; other sensor types are ignored.
 */
internal val SensorStrengthBonusProperty: @Composable (Fit, Module) -> AttributeProperty<Double>? =
    { _, module -> module.sensorStrengthBonus[SensorType.entries.first()] }
