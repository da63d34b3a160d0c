/*
 * Emits one grid row per item type, in list order, with an alternating background keyed by index.
 * Each row records its layout coordinates once positioned. Opening the context menu on a row
 * selects that item, converts the click position from row space into the dropdown container's
 * space, and opens the shared menu state there. Each row's contents are drawn by the item kind.
 */
package ixlavik.ui.market

import androidx.compose.foundation.background
import androidx.compose.material.DropdownMenuState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import compose.input.onOpenContextMenu
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.widgets.GridScope
import compose.widgets.SingleItemListSelectionModel
import eve.data.EveItemType
import kotlin.jvm.internal.Ref
import ixlavik.ui.IxlavikTheme

@Composable
fun MarketGroupItemsListRows(
    simpleGrid: GridScope,
    sortedItemTypes: List<EveItemType>,
    itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
    dropdownContainerCoordinates: Ref.ObjectRef<LayoutCoordinates?>,
    contextMenuState: MutableState<DropdownMenuState>,
    itemKind: EveItemKind<*>
) {
    sortedItemTypes.forEachIndexed { index: Int, itemType: EveItemType ->
        var rowCoordinates: LayoutCoordinates? = remember { null }
        with(simpleGrid) {
            row(
                index,
                Modifier
                    .onGloballyPositioned { coordinates: LayoutCoordinates ->
                        rowCoordinates = coordinates
                    }
                    .background(IxlavikTheme.colors.alternatingRowBackground(index))
                    .bringIntoViewWhenSelectedWithMargins()
                    .onOpenContextMenu { position: Offset ->
                        itemTypeSelectionModel.selectItem(itemType)

                        // The item is selected even when either set of coordinates is still
                        // missing; the menu then stays closed.
                        val container: LayoutCoordinates = dropdownContainerCoordinates.element ?: return@onOpenContextMenu
                        val row: LayoutCoordinates = rowCoordinates ?: return@onOpenContextMenu
                        // For example, a click at (10, 5) in a row placed at (0, 40) inside the
                        // container anchors the menu at (10, 45).
                        val anchorPosition: Offset = container.localPositionOf(row, position)
                        contextMenuState.value.status = DropdownMenuState.Status.Open(anchorPosition)
                    }
                    .then(simpleGrid.defaultRowModifier)
            ) {
                itemKind.ItemRow(this, itemType)
            }
        }
    }
}
