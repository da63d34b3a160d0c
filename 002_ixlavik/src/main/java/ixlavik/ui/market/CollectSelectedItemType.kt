/*
 * Suspends, passing the selection model's current item and each later change, possibly null, to
 * the callback until the coroutine is cancelled.
 */
package ixlavik.ui.market

import androidx.compose.runtime.snapshotFlow
import compose.widgets.SingleItemListSelectionModel
import eve.data.EveItemType

internal suspend fun collectSelectedItemType(
    itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
    onItemTypeSelected: (EveItemType?) -> Unit
) {
    snapshotFlow {
        itemTypeSelectionModel.selectedItem()
    }.collect(ItemTypeSelectionCollector(onItemTypeSelected = onItemTypeSelected))
}
