package ixlavik.ui.fiteditor

import eve.data.EveItemType
import ixlavik.fitting.Fit

/**
 * Adds items to the cargo hold from its empty row, through the undo/redo queue.
 */
internal class CargoEmptySlotAction(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val fit: Fit,
) : (EveItemType, Int) -> Unit {
    /**
     * Always queued; the amount is the one from the selector or the pasted text.
     */
    override fun invoke(itemType: EveItemType, amount: Int) {
        undoRedoQueue.performAndAppend(addCargoItemAction(fit, itemType, amount))
    }
}
