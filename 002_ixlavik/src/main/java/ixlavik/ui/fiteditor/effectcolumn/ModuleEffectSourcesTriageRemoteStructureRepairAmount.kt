/*
 * Returns the structure-repaired property of the first module, in fit order, that is a remote
 * structure repairer and whose property is affected, or null if none.
 */
package ixlavik.ui.fiteditor.effectcolumn

import androidx.compose.runtime.Composable
import eve.data.typeid.isRemoteStructureRepairer
import ixlavik.IxlavikContext
import ixlavik.fitting.AttributeProperty
import ixlavik.fitting.Fit

/** Structure repaired by the first of the fit's remote structure repairers whose amount is affected. */
internal object ModuleEffectSourcesTriageRemoteStructureRepairAmount {
    @Composable
    operator fun invoke(fit: Fit, affectedProperties: Set<AttributeProperty<*>>): AttributeProperty<*>? =
        fit.modules.all.firstNotNullOfOrNull { module ->
            val property: AttributeProperty<*>? = with(IxlavikContext.eveData) {
                if (isRemoteStructureRepairer(module.type)) module.structureHpRepaired else null
            }
            // A repairer whose amount is not in the set is skipped too, and later modules are
            // still checked.
            if (property in affectedProperties) property else null
        }
}
