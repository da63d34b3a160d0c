package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Effect source for the missile damage multiplier; delegates to
 * [CommonEffectSources.missileDamageMultiplierIfMissileLaunchersFitted].
 * The `affectedProperties` parameter is unused.
 */
internal object MissileDamageMultiplierEffectSource {
    /**
     * The result depends only on the fit, so any affected set yields the same property.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        CommonEffectSources.missileDamageMultiplierIfMissileLaunchersFitted(fit)
}
