/*
 * Composable source that returns the uncharged armor repair property of a fitted remote armor
 * repairer, ancillary ones included, when the given affected set contains it.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteArmorRepairerInclAncillary
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

internal object TriageRemoteArmorRepairAmountSource {

    /**
     * Scans modules in order and takes the first match; a repairer whose property is not in the
     * set is passed over, and null results if none qualify.
     */
    @Composable
    operator fun invoke(
        fit: Fit,
        affectedProperties: Set<AttributeProperty<*>>
    ): AttributeProperty<*>? = fit.modules.all
        .firstNotNullOfOrNull { module ->
            module
                .takeIf { module ->
                    IxlavikContext.eveData.isRemoteArmorRepairerInclAncillary(module.type)
                }?.unchargedArmorHpRepaired
                ?.takeIf { it in affectedProperties }
        }
}
