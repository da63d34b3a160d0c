/*
 * Shows the fit's cargo hold as grid rows: a title row, one row per cargo item and a trailing
 * empty row for adding items. Every edit goes through the undo/redo queue as a
 * CargoItemReplacement, which removes the item at an index and adds its replacement at that same
 * index, so row order holds across undo and redo. CargoSlotActions looks up the row's current item
 * each time one of its actions runs. Cargo text is written as "Name xN" by clipboardText, and the
 * same form is parsed back by nameAndAmount, both for pasting and in the row editor.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.widgets.GridScope
import eve.data.EveItemType
import eve.data.asVolume
import ixlavik.IxlavikContext
import ixlavik.fitting.CargoItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.widgets.SlotRow

/**
 * Returns the number of grid rows used, counting the title and empty rows; for example, two items
 * starting at row 10 fill rows 10 to 13 and return 4.
 */
@Composable
fun GridScope.CargoSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Cargo Hold"))
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    for ((slotIndex, cargoItem) in fit.cargohold.contents.withIndex()) {
        inRow(rowIndex++) { CargoSlotRowContent(this, slotIndex, cargoItem, fit, undoRedoQueue)() }
    }
    inRow(rowIndex++) { EmptyCargoSlotRowContent(this, fit, undoRedoQueue)() }
    return rowIndex - firstRowIndex
}

/**
 * Holds a snapshot of type and amount, so an action can rebuild an item after the CargoItem
 * instance it came from has been removed.
 */
private data class CargoInfo(val type: EveItemType, val amount: Int)

/**
 * Replaces the cargo item [prev] at [index] (none if null) with [new] (none if null).
 */
private class CargoItemReplacement(
    private val fit: Fit,
    private val index: Int,
    private val prev: CargoInfo?,
    private val new: CargoInfo?,
) : FitEditingAction {

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = replace(prev, new)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = replace(new, prev)

    /**
     * Removal takes whatever item sits at index when the edit runs, so it relies on the hold being
     * in the state this action or its revert left it in; re-adding at index keeps the row in
     * place.
     */
    private fun FittingEngine.ModificationScope.replace(from: CargoInfo?, to: CargoInfo?) {
        if (from != null)
            removeCargoItem(fit, fit.cargohold.contents[index])
        if (to != null)
            addCargoItem(fit, to.type, to.amount, index)
    }
}

/**
 * The actions of the cargo row at [slotIndex]; each works on the item in that row when invoked.
 */
class CargoSlotActions(private val fit: Fit, private val slotIndex: Int, private val undoRedoQueue: FitEditorUndoRedoQueue) {

    /**
     * Puts [amount] items of [itemType] in the row instead of its item; an amount of 0 or less removes the item.
     */
    fun setItem(itemType: EveItemType, amount: Int) {
        // A row past the end of the contents has no item, and then nothing is done.
        val item = fit.cargohold.contents.getOrNull(slotIndex) ?: return
        // Setting the same type and amount adds no undo step.
        if ((item.type == itemType) && (item.amount == amount))
            return
        // An amount of 0 or less turns into a removal; for example, removeOne on an item of amount
        // 1 calls setAmount(0), new becomes null and the item is removed.
        val new = if (amount > 0) CargoInfo(itemType, amount) else null
        undoRedoQueue.performAndAppend(CargoItemReplacement(fit, slotIndex, CargoInfo(item.type, item.amount), new))
    }

    /**
     * Keeps the row's current type and changes only its amount.
     */
    fun setAmount(amount: Int) {
        fit.cargohold.contents.getOrNull(slotIndex)?.let { setItem(it.type, amount) }
    }

    private fun changeAmount(delta: Int) {
        fit.cargohold.contents.getOrNull(slotIndex)?.let { setAmount(it.amount + delta) }
    }

    /**
     * These lambdas are built once per CargoSlotActions and passed on as context actions; each
     * reads the row's item only when invoked.
     */
    val addOne = { changeAmount(1) }

    val removeOne = { changeAmount(-1) }

    val clear = { setAmount(0) }
}

/**
 * A new CargoSlotActions is made only when the fit, row or queue changes.
 */
@Composable
internal fun rememberCargoSlotActions(fit: Fit, slotIndex: Int, undoRedoQueue: FitEditorUndoRedoQueue) =
    remember(fit, slotIndex, undoRedoQueue) { CargoSlotActions(fit, slotIndex, undoRedoQueue) }

/**
 * Matches whitespace, "x", digits and optional trailing whitespace at the end of the text.
 */
private val amountSuffix = Regex("""\s+x(\d+)\s*$""")

/**
 * The name and the amount of "Name x<N>"; the amount is 1 without a suffix, or with one below 1.
 */
internal fun nameAndAmount(text: String): Pair<String, Int> {
    // "Paste x50" gives ("Paste", 50). "Paste x0" gives 1 through coerceAtLeast. Digits too large
    // for an Int make toIntOrNull null and also give 1. Text without the suffix comes back whole.
    val match = amountSuffix.find(text) ?: return text to 1
    return text.substring(0, match.range.first) to (match.groupValues[1].toIntOrNull() ?: 1).coerceAtLeast(1)
}

/**
 * Written in the form that nameAndAmount parses back.
 */
fun CargoItem.clipboardText(): String = "${type.name} x$amount"

/**
 * Only the first line of the trimmed text is read. The result is null when the name is unknown or
 * the type is not among the cargo item types.
 */
fun cargoItemFromClipboardText(text: String): Pair<EveItemType, Int>? {
    val (name, amount) = nameAndAmount(text.trim().lineSequence().first().trim())
    val itemType = IxlavikContext.eveData.itemTypeByName[name] ?: return null
    return if (itemType in IxlavikContext.eveData.cargoItemTypes) itemType to amount else null
}

private fun SlotContextAction.Companion.pasteCargoItem(clipboardManager: ClipboardManager, setItem: (EveItemType, Int) -> Unit) =
    pasteFromClipboard(clipboardManager, ::cargoItemFromClipboardText) { (itemType, amount) -> setItem(itemType, amount) }

/**
 * The editor of a cargo row: an item name, optionally followed by " x<amount>".
 */
@Composable
private fun GridScope.GridRowScope.CargoItemSelectorRow(onItemSelected: (EveItemType, Int) -> Unit, onEditingCancelled: () -> Unit) {
    // The amount typed in the last query
    val amount = remember { intArrayOf(1) }
    // The amount lives in a plain array rather than Compose state, so writing it on every query
    // triggers no recomposition; selection then uses the amount of the latest query.
    val cargoItemTypes = IxlavikContext.autoSuggest.cargoItemTypes
    ItemSelectorRow(
        onItemSelected = { onItemSelected(it, amount[0]) },
        onEditingCancelled = onEditingCancelled,
        autoSuggest = remember(cargoItemTypes) {
            { query ->
                val (name, queryAmount) = nameAndAmount(query)
                amount[0] = queryAmount
                // Only the name part is matched, so "Name x5" still suggests Name.
                cargoItemTypes(name)
            }
        },
        placeholder = "Item name, optionally followed by x<amount>",
    )
}

/**
 * Cells 0 and 6 are left empty, cell 1 holds the icon, cell 2 the amount and name, and cell 5 the
 * total volume, computed as unit volume times amount.
 */
@Composable
internal fun GridScope.CargoSlotRow(testTag: String, cargoItem: CargoItem, slotIndex: Int, actions: CargoSlotActions) {
    val clipboardManager = LocalClipboardManager.current
    // Keyed on the item and the actions, so the cut and copy lambdas always read the item now
    // shown.
    val contextActions = remember(cargoItem, slotIndex, actions, clipboardManager) {
        listOf(
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, cargoItem::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, cargoItem::clipboardText),
            SlotContextAction.pasteCargoItem(clipboardManager, actions::setItem),
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction("Add One", icon = { Icons.PlusOne() }, shortcuts = FitEditorKeyShortcuts.addOneItem, action = actions.addOne),
            SlotContextAction("Remove One", icon = { Icons.MinusOne() }, shortcuts = FitEditorKeyShortcuts.removeOneItem, action = actions.removeOne),
        )
    }
    SlotRow(
        modifier = Modifier.testTag(testTag),
        contextActions = contextActions,
        editor = { onEditingCompleted ->
            CargoItemSelectorRow(
                onItemSelected = { itemType, amount ->
                    actions.setItem(itemType, amount)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = {
            emptyCell(0)
            cell(1) { DefaultSuggestedEveItemTypeIcon(cargoItem.type) }
            cell(2) { Text("${cargoItem.amount}x ${cargoItem.type.name}", maxLines = 1) }
            cell(5) { Text((cargoItem.type.volume * cargoItem.amount).asVolume()) }
            emptyCell(6)
        },
    )
}

/**
 * The empty row offers only paste. Both paste and the editor pass a type and amount to addItem.
 */
@Composable
internal fun GridScope.EmptyCargoSlotRow(addItem: (EveItemType, Int) -> Unit) {
    val clipboardManager = LocalClipboardManager.current
    SlotRow(
        modifier = Modifier.testTag("cargohold-row-empty"),
        contextActions = listOf(SlotContextAction.pasteCargoItem(clipboardManager, addItem)),
        editor = { onEditingCompleted ->
            CargoItemSelectorRow(
                onItemSelected = { itemType, amount ->
                    addItem(itemType, amount)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
            )
        },
        content = { },
    )
}
