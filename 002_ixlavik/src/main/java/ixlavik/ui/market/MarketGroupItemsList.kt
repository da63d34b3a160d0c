/*
 * Shows the items of a market group as a grid whose columns and sort order depend on what kind of
 * items the list holds. MarketGroupItemsList classifies the list with kind, sorts it with that
 * kind's comparator, then draws an optional header row and a scrollable grid whose rows come from
 * MarketGroupItemsListRows. One single-item selection model is shared by the grid, the copy
 * shortcut, the context menu and a launched effect that reports the selection through
 * onItemTypeSelected. Every per-kind cell function puts the icon in column 0 and the name in
 * column 1, and adds kind-specific values from column 2 on.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.DropdownMenuState
import androidx.compose.material.SnackbarHostState
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.close
import compose.utils.focusWhenClicked
import compose.widgets.GridScope
import compose.widgets.SingleItemListSelectionModel
import compose.widgets.SimpleGrid
import compose.widgets.SimpleGridHeaderRow
import compose.widgets.TextCell
import compose.widgets.VerticallyScrollableBox
import compose.widgets.moveSelectionWithKeys
import compose.widgets.rememberSingleItemSelectionModel
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MarketGroup
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.asCalibration
import eve.data.asCpu
import eve.data.asPower
import eve.data.asVolume
import eve.data.typeid.isCapBooster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.LocalSnackbarHost
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ContextMenu
import ixlavik.ui.widgets.MenuItem
import ixlavik.ui.widgets.ScrollShadow
import ixlavik.ui.widgets.emptyIcon
import ixlavik.utils.setText

/**
 * Shared by the header row and the grid rows so header labels line up with row cells; the end side
 * is wider by one small spacing.
 */
private val ITEM_LIST_HORIZONTAL_ROW_PADDING = PaddingValues(
	start = IxlavikTheme.spacing.horizontalEdgeMargin,
	end = IxlavikTheme.spacing.horizontalEdgeMargin + IxlavikTheme.spacing.small,
)

@Composable
fun MarketGroupItemsList(
	itemTypes: List<EveItemType>?,
	marketGroup: MarketGroup?,
	onItemTypeSelected: (EveItemType?) -> Unit,
	modifier: Modifier,
) {
	// Null means no market group is selected; an empty list does not stop here and is later
	// classified as other.
	if (itemTypes == null) {
		Box(
			modifier.padding(IxlavikTheme.spacing.edgeMargins),
			contentAlignment = Alignment.TopStart,
		) {
			Text("No market group selected", Modifier.align(Alignment.Center))
		}
		return
	}

	val eveData = IxlavikContext.eveData
	// Classification and sorting rerun only when marketGroup or itemTypes change, since those are
	// the remember keys.
	val (itemKind, sortedItemTypes) =
		remember(marketGroup, itemTypes) {
			kind(eveData, itemTypes, marketGroup).let { Pair(it, itemTypes.sortedWith(it.itemComparator(eveData))) }
		}

	// Holds the coordinates of the column so the row context menus can be placed relative to it;
	// it is kept in a remembered reference and its updates do not trigger recomposition.
	val dropdownContainerCoordinates = remember { Ref.ObjectRef<LayoutCoordinates?>() }

	Column(
		modifier.onGloballyPositioned { dropdownContainerCoordinates.element = it },
	) {
		// The same menu state is handed to the rows and to the ContextMenu below, so both work
		// with one menu.
		val contextMenuState = remember { mutableStateOf(DropdownMenuState()) }
		// Built over the sorted list, the same list the rows are drawn from.
		val itemTypeSelectionModel = rememberSingleItemSelectionModel(sortedItemTypes)

		val columnNames = itemKind.columnNames
		// Kinds with no column names get no header; the grid then gets a top margin instead, as
		// set in its padding below.
		if (columnNames != null) {
			SimpleGridHeaderRow(
				Modifier.padding(ITEM_LIST_HORIZONTAL_ROW_PADDING).padding(vertical = IxlavikTheme.spacing.medium),
				itemKind.columnWidths,
				columnAlignments = itemKind.columnAlignments::get,
			) {
				for ((i, columnName) in columnNames.withIndex()) {
					// A null name still produces an empty cell so that later names keep their
					// column indices.
					if (columnName == null) {
						EmptyCell(i)
					} else {
						TextCell(i, columnName)
					}
				}
			}
		}

		val clipboardManager = LocalClipboardManager.current
		val snackbarHost = LocalSnackbarHost.current
		val coroutineScope = rememberCoroutineScope()
		VerticallyScrollableBox {
			// The shadow and the grid's verticalScroll use the same scrollState, so the shadow
			// follows the grid's scroll position.
			ScrollShadow(scrollState, true, true)
			SimpleGrid(
				itemKind.columnWidths,
				selectionModel = itemTypeSelectionModel,
				modifier =
					Modifier
						.verticalScroll(scrollState)
						.padding(top = if (columnNames != null) 0.dp else IxlavikTheme.spacing.verticalEdgeMargin)
						.focusWhenClicked()
						.moveSelectionWithKeys(itemTypeSelectionModel, { 10 })
						.onKeyShortcut(KeyShortcut.copyToClipboard) {
							// With nothing selected the shortcut does nothing.
							itemTypeSelectionModel.selectedItem()?.let {
								copyToClipboard(it, clipboardManager, coroutineScope, snackbarHost)
							}
						},
				rowsModifier = Modifier.padding(ITEM_LIST_HORIZONTAL_ROW_PADDING).height(IxlavikTheme.sizes.marketTreeItemHeight),
				columnAlignments = itemKind.columnAlignments::get,
			) {
				MarketGroupItemsListRows(
					this,
					sortedItemTypes,
					itemTypeSelectionModel,
					dropdownContainerCoordinates,
					contextMenuState,
					itemKind,
				)
			}

			// Keyed on the selection model, so the collection restarts only when a new model is
			// created, and it keeps sending selection changes to onItemTypeSelected until then.
			LaunchedEffect(itemTypeSelectionModel) {
				collectSelectedItemType(itemTypeSelectionModel, onItemTypeSelected)
			}
		}

		// The Copy entry acts on the currently selected item, through menuItem.
		ContextMenu(contextMenuState.value) {
			menuItem(
				contextMenuState,
				itemTypeSelectionModel,
				"Copy",
				icon = { Icons.Copy() },
				keyShortcut = KeyShortcut.copyToClipboard
			) {
				copyToClipboard(it, clipboardManager, coroutineScope, snackbarHost)
			}
		}
	}
}

/**
 * Applies the same classification and sort as the list view, so callers can order items the way
 * the list displays them.
 */
fun List<EveItemType>.sortedForDisplay(parentMarketGroup: MarketGroup?): List<EveItemType> {
	val eveData = IxlavikContext.eveData
	val kind = kind(eveData, this, parentMarketGroup)
	return sortedWith(kind.itemComparator(eveData))
}

/**
 * Determines which kind of items the list holds, which decides the displayed columns and the sort order.
 */
private fun kind(
	eveData: EveData,
	list: List<EveItemType>,
	marketGroup: MarketGroup?,
): EveItemKind<*> {
	// Needed because all returns true on an empty list, so without this check an empty list would
	// match the rig branch.
	if (list.isEmpty()) return EveItemKind.other

	return when {
		// Order matters: rigs are also modules, so they are checked first; a mix of rigs and other
		// modules falls to module.
		list.all { it is ModuleType && it.slotType == ModuleSlotType.RIG } -> EveItemKind.rig
		list.all { it is ModuleType } -> EveItemKind.module
		list.all { it is ShipType } -> EveItemKind.ship
		list.all { it is DroneType } -> EveItemKind.drone
		// Only when every item is a cap booster charge; a list with any other charge falls through
		// to the market group checks.
		list.all { it is ChargeType && with(eveData) { it.isCapBooster() } } -> EveItemKind.capBoosterCharge

		// Market group checks run only when no type check matched; a null group fails both and
		// gives other.
		marketGroup.isDescendentOf(eveData, eveData.marketGroups.filaments) -> EveItemKind.filaments
		marketGroup.isDescendentOf(eveData, eveData.marketGroups.attributeEnhancers) -> EveItemKind.attributeEnhancer

		else -> EveItemKind.other
	}
}

/**
 * Column 0 holds the icon and column 1 the name, cut to one line with an ellipsis.
 */
@Composable
private fun GridScope.GridRowScope.IconAndNameItemCells(itemType: EveItemType) {
	cell(0) {
		Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize))
	}
	cell(1) {
		Text(itemType.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
	}
}

@Composable
internal fun GridScope.GridRowScope.DefaultItemCells(itemType: EveItemType): Unit =
	IconAndNameItemCells(itemType)

@Composable
internal fun GridScope.GridRowScope.ShipItemCells(shipType: ShipType) {
	IconAndNameItemCells(shipType)
	// High, medium and low slot counts go into columns 2, 3 and 4.
	cell(2) {
		Text(shipType.fitting.slots.high.toString())
	}
	cell(3) {
		Text(shipType.fitting.slots.med.toString())
	}
	cell(4) {
		Text(shipType.fitting.slots.low.toString())
	}
}

@Composable
internal fun GridScope.GridRowScope.AttributeEnhancingImplant(implantType: ImplantType) {
	IconAndNameItemCells(implantType)
	cell(2) {
		// Shows an empty cell when there is no bonus; a bonus of 3 is shown as "+3".
		Text(implantType.skillLearningBonus?.let { "+$it" } ?: "")
	}
}

@Composable
internal fun GridScope.GridRowScope.ModuleItemRow(moduleType: ModuleType) {
	IconAndNameItemCells(moduleType)
	cell(2) {
		// A missing power or CPU need shows as an empty cell rather than zero.
		Text(moduleType.powerNeed?.asPower(false) ?: "")
	}
	cell(3) {
		Text(moduleType.cpuNeed?.asCpu(false) ?: "")
	}
}

@Composable
internal fun GridScope.GridRowScope.RigItemRow(moduleType: ModuleType) {
	IconAndNameItemCells(moduleType)
	cell(2) {
		// A missing calibration need shows as an empty cell.
		Text(moduleType.calibrationNeed?.asCalibration(false) ?: "")
	}
}

@Composable
internal fun GridScope.GridRowScope.CapBoosterChargeItemRow(chargeType: ChargeType) {
	IconAndNameItemCells(chargeType)
	cell(2) {
		// Volume is not nullable here, so every cap booster row shows a value.
		Text(chargeType.volume.asVolume(false))
	}
}

/**
 * Only the item's name is copied; the snackbar is shown in a coroutine because showSnackbar
 * suspends, while the clipboard is set at once.
 */
private fun copyToClipboard(
	item: EveItemType,
	clipboardManager: ClipboardManager,
	coroutineScope: CoroutineScope,
	snackbarHost: SnackbarHostState,
) {
	clipboardManager.setText(item.name)
	coroutineScope.launch {
		snackbarHost.showSnackbar("Copied \"${item.name}\" to clipboard")
	}
}

@Composable
private fun menuItem(
	contextMenuState: MutableState<DropdownMenuState>,
	itemTypeSelectionModel: SingleItemListSelectionModel<EveItemType>,
	text: String,
	icon: @Composable (() -> Unit) = emptyIcon,
	keyShortcut: KeyShortcut? = null,
	action: (EveItemType) -> Unit,
) {
	// onCloseMenu closes the shared menu state, and the action gets the selected item, or is
	// skipped when nothing is selected.
	MenuItem(
		text = text,
		icon = icon,
		keyShortcut = keyShortcut,
		reserveSpaceForKeyShortcut = true,
		onCloseMenu = contextMenuState.value::close,
	) {
		itemTypeSelectionModel.selectedItem()?.let(action)
	}
}

/**
 * A null receiver gives false; group is passed as the ancestor and the receiver as the descendant.
 */
private fun MarketGroup?.isDescendentOf(
	eveData: EveData,
	group: MarketGroup,
): Boolean = this != null && eveData.marketGroups.isAncestorOf(group, this)
