package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Effect source for missile DPS; returns the character's missile damage multiplier.
 * The `affectedProperties` parameter is unused.
 */
internal object MissileDpsEffectSource {
    /**
     * Unlike the charge scans, the result never depends on fitted modules or the affected set.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.character.missileDamageMultiplier
}
