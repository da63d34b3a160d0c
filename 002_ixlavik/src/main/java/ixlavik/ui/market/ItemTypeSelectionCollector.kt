/*
 * Adapts a selection callback into a FlowCollector, passing each emitted item type, including
 * null, straight through.
 */
package ixlavik.ui.market

import eve.data.EveItemType
import kotlinx.coroutines.flow.FlowCollector

internal class ItemTypeSelectionCollector(
    private val onItemTypeSelected: (EveItemType?) -> Unit
) : FlowCollector<EveItemType?> {
    override suspend fun emit(value: EveItemType?) {
        onItemTypeSelected(value)
    }
}
