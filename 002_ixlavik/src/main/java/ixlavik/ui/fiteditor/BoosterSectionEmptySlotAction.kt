package ixlavik.ui.fiteditor

import eve.data.BoosterType
import ixlavik.fitting.Fit

/**
 * Fits a booster from the empty booster row, through the undo/redo queue.
 */
internal class BoosterSectionEmptySlotAction(
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) : (BoosterType) -> Unit {
    override fun invoke(boosterType: BoosterType) {
        // A null action is not queued; there is no enabled state to keep from an empty row.
        replaceBoosterAction(fit, boosterType, preserveEnabledState = false)?.let(undoRedoQueue::performAndAppend)
    }
}
