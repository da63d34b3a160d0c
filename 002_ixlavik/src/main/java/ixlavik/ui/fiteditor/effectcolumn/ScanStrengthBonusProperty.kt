/*
 * Composable lambda that reads a module's scan strength bonus property for display; the fit
 * argument is ignored.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ScanStrengthBonusProperty: @Composable (Fit, Module) -> AttributeProperty<Double>? =
    { _, module -> module.scanStrengthBonus }
