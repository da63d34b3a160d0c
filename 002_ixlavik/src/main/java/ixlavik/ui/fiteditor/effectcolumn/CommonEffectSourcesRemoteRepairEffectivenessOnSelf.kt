/*
 * Returns the fit ship's remoteRepairEffectiveness property, exposed as a singleton composable
 * function object taking a Fit.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesRemoteRepairEffectivenessOnSelf : @Composable (Fit) -> AttributeProperty<*> {
    @Composable
    override fun invoke(fit: Fit): AttributeProperty<*> = fit.ship.remoteRepairEffectiveness
}
