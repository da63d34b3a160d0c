package ixlavik.ui.fiteditor

import eve.data.ImplantType
import ixlavik.fitting.Fit

/**
 * Fits an implant from the empty implant row, through the undo/redo queue.
 */
internal class ImplantSectionEmptySlotAction(
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) : (ImplantType) -> Unit {
    override fun invoke(implantType: ImplantType) {
        // Null when the slot already holds this type; then nothing is queued and the undo history
        // is unchanged.
        replaceImplantAction(fit, implantType, replaceEquals = false)?.let(undoRedoQueue::performAndAppend)
    }
}
