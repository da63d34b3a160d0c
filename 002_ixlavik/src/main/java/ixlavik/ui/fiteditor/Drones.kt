/*
 * Shows the fit's drone groups as grid rows: a title row, one row per group and an empty row for
 * adding one. Every change to a group goes through droneGroupAction. It compares a DroneGroupInfo
 * snapshot of the current group with the requested one and queues a DroneGroupReplacement only
 * when the two differ. The replacement removes the group at an index and adds the new one at that
 * same index. The empty row uses the index just past the last group, so a group added there goes
 * to the end. Group text takes the form "Name xN", both on the clipboard and in the editor.
 */
package ixlavik.ui.fiteditor

import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.DroneType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneEffect
import ixlavik.ui.widgets.SlotRow

/**
 * A drone group's type, size and whether it is active.
 */
data class DroneGroupInfo(val type: DroneType, val size: Int, val active: Boolean)

/**
 * Replaces the drone group [prev] (none if null) at [index] of the fit's drone groups with [new] (none if null).
 */
class DroneGroupReplacement(
    private val fit: Fit,
    private val index: Int,
    private val prev: DroneGroupInfo?,
    private val new: DroneGroupInfo?,
) : FitEditingAction {

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = replace(prev, new)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = replace(new, prev)

    /**
     * Removal takes the group found at index when the edit runs, so undo and redo must replay in
     * order; re-adding at index keeps the row in place.
     */
    private fun FittingEngine.ModificationScope.replace(from: DroneGroupInfo?, to: DroneGroupInfo?) {
        if (from != null)
            removeDroneGroup(fit, fit.drones.all[index])
        if (to != null)
            addDroneGroup(fit, to.type, to.size, to.active, index)
    }
}

/**
 * Sets the drone group at [index] to [new]; a size below 1 removes it. Null when nothing changes.
 */
private fun droneGroupAction(fit: Fit, index: Int, new: DroneGroupInfo?): FitEditingAction? {
    // The snapshot is null for the empty row, whose index is past the last group.
    val prev = fit.drones.all.getOrNull(index)?.let { DroneGroupInfo(it.type, it.size, it.active) }
    val next = new?.takeIf { it.size > 0 }
    // For example, Remove One on a group of size 1 asks for size 0; next becomes null and the
    // group is removed.
    return if (prev == next) null else DroneGroupReplacement(fit, index, prev, next)
}

fun DroneGroup.clipboardText(): String = "${type.name} x$size"

/**
 * A drone type and amount from "Name" or "Name x5".
 */
fun droneGroupFromText(text: String): Pair<DroneType, Int>? {
    // Only the first line of the trimmed text is read. The amount is taken only from " x<digits>"
    // at the end, after a single space. Unknown names and non-drone types give null.
    val line = text.trim().lineSequence().first().trim()
    // Digits too large for an Int give a null amount, so the whole line is then looked up as the
    // name.
    val amount = Regex(" x(\\d+)$").find(line)?.groupValues?.get(1)?.toIntOrNull()
    val name = if (amount == null) line else line.substringBeforeLast(" x")
    val type = IxlavikContext.eveData.itemTypeByName[name] as? DroneType ?: return null
    return type to (amount ?: 1)
}

/**
 * One row per drone group, and an empty row to add one ("Name x5").
 */
@Composable
fun GridScope.DroneSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    // Returns the number of grid rows used, counting the title and empty rows.
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Drones"))
    val groups = fit.drones.all
    for ((index, group) in groups.withIndex()) {
        inRow(rowIndex++) { DroneGroupRow(fit, index, group) }
    }
    // Giving the empty row the index groups.size makes a group added there land at the end of the
    // list.
    inRow(rowIndex++) { DroneGroupRow(fit, groups.size, null) }
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.DroneGroupRow(fit: Fit, index: Int, group: DroneGroup?) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    val set: (DroneGroupInfo?) -> Unit = { droneGroupAction(fit, index, it)?.let(undoRedoQueue::performAndAppend) }
    // Pasted groups start out active.
    val addGroup: (Pair<DroneType, Int>) -> Unit = { (type, amount) -> set(DroneGroupInfo(type, amount, true)) }
    val paste = SlotContextAction.pasteFromClipboard(clipboardManager, ::droneGroupFromText, addGroup)
    val info = group?.let { DroneGroupInfo(it.type, it.size, it.active) }
    // info is null exactly when group is null, so the empty row gets only the paste action.
    val contextActions = if (group == null || info == null) listOf(paste) else listOf(
        SlotContextAction.showInfo(windowManager, group),
        SlotContextAction.separator,
        SlotContextAction.cutToClipboard(clipboardManager, { set(null) }, group::clipboardText),
        SlotContextAction.copyToClipboard(clipboardManager, group::clipboardText),
        SlotContextAction.separator,
        SlotContextAction.clear { set(null) },
        SlotContextAction("Add One", icon = { Icons.PlusOne() }, shortcuts = FitEditorKeyShortcuts.addOneItem) {
            set(info.copy(size = info.size + 1))
        },
        SlotContextAction("Remove One", icon = { Icons.MinusOne() }, shortcuts = FitEditorKeyShortcuts.removeOneItem) {
            set(info.copy(size = info.size - 1))
        },
        SlotContextAction.toggleEnabledState { set(info.copy(active = !info.active)) },
        SlotContextAction.addToCargo(undoRedoQueue, fit, group.type),
    )
    // A selection in the editor uses the typed amount if there is one, else the current group's
    // size, else 1. It keeps the group's active state, and a new group starts active.
    SlotRow(
        modifier = Modifier.testTag(if (group == null) "drone-row-empty" else "drone-row-$index"),
        contextActions = contextActions,
        editor = { onEditingCompleted ->
            // The amount typed after the name ("Name x5"; null if none), read as the suggestions are asked for
            val typedAmount = remember { arrayOfNulls<Int>(1) }
            val droneTypes = IxlavikContext.autoSuggest.rememberForDroneTypes(fit)
            val autoSuggest: suspend (String) -> List<DroneType> = remember(droneTypes) {
                { query ->
                    typedAmount[0] = Regex(" x(\\d+)$").find(query)?.groupValues?.get(1)?.toIntOrNull()
                    // " x" is stripped even with no digits yet, so suggestions keep showing while
                    // the amount is being typed.
                    droneTypes(query.replace(Regex(" x\\d*$"), ""))
                }
            }
            ItemSelectorRow(
                onItemSelected = {
                    set(DroneGroupInfo(it, typedAmount[0] ?: info?.size ?: 1, info?.active ?: true))
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = autoSuggest,
                suggestedItemContent = { DefaultSuggestedEveItemTypeIcon(it) },
                placeholder = "Drone name",
            )
        },
    ) {
        // The empty row shows no cells.
        if (group == null)
            return@SlotRow
        cell(0) {
            // A press on the state icon toggles the group's active flag through the undo queue;
            // info is non-null here because group is.
            Icons.DroneGroupState(
                group.active,
                Modifier.onMousePress(consumeEvent = true) { set(info!!.copy(active = !group.active)) }
            )
        }
        TypeIconCell(group)
        cell(2) { Text("${group.size}x ${group.name}", maxLines = 1) }
        // Bandwidth is the per-drone use times the group size, shown with no decimals; for
        // example, 25 × 5 shows "125 Mbit/s".
        cell(5) { Text("%.0f Mbit/s".format(group.type.bandwidthUsed * group.size)) }
        cell(6) { TextAndTooltipCell(displayedDroneEffect(fit, group)) }
    }
}
