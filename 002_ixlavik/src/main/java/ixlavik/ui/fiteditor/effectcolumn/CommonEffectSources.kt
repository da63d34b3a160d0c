package ixlavik.ui.fiteditor.effectcolumn

import eve.data.ModuleType
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/**
 * Whether the property is in the set; false for a null property (an item without that attribute).
 */
internal operator fun Set<AttributeProperty<*>>.contains(property: AttributeProperty<*>?): Boolean =
    (property != null) && contains(property)

/**
 * Properties shared by effect sources. The missile multiplier is given only when some module in
 * fit.modules.all has a launcher hardpoint.
 */
internal object CommonEffectSources {

    /**
     * The character's missile damage multiplier, if the fit has a missile launcher; null otherwise.
     */
    fun missileDamageMultiplierIfMissileLaunchersFitted(fit: Fit): AttributeProperty<*>? =
        if (fit.modules.all.any { it.type.hardpoint == ModuleType.Hardpoint.LAUNCHER }) fit.character.missileDamageMultiplier
        else null
}
