/*
 * Reports a module's scan time as its literalDuration property; the fit argument is ignored.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit
import ixlavik.fitting.Module

internal val ScanTimeProperty: @Composable (Fit, Module) -> AttributeProperty<Double>? =
    { _, module -> module.literalDuration }
