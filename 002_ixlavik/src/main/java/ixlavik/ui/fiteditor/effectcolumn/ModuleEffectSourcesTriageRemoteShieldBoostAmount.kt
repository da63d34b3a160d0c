package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Shield boosted by the first of the fit's remote shield boosters (ancillary included) whose amount is affected. */
internal object ModuleEffectSourcesTriageRemoteShieldBoostAmount {
    /**
     * Scans modules in fit order and stops at the first match, so only the earliest affected
     * booster is reported. Returns null when none match or the fit has no modules.
     */
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            val property: AttributeProperty<*>? = with(IxlavikContext.eveData) {
                // Ancillary boosters count too. Any other module yields null, which the set check
                // below always rejects.
                if (isRemoteShieldBoosterInclAncillary(module.type)) module.shieldHpBoosted else null
            }
            if (property in affectedProperties) property else null
        }
}
