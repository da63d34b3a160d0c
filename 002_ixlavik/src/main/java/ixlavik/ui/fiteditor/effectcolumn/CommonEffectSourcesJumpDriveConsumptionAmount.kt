package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object CommonEffectSourcesJumpDriveConsumptionAmount {
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? {
        // Taken straight from the ship, not from any fitted module or drone; null if not affected.
        return fit.ship.jumpDriveConsumptionAmount?.takeIf { affectedProperties.contains(it) }
    }
}
