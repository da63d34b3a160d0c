/*
 * Draws the empty cargo row in a grid, giving it an add-item action built from the fit and the
 * undo/redo queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import ixlavik.fitting.Fit

internal class EmptyCargoSlotRowContent(
    private val scope: GridScope,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue
) {

    @Composable
    operator fun invoke() {
        // Unlike the filled cargo row, this takes no slot index or test tag.
        scope.EmptyCargoSlotRow(
            // Recreated only when the fit or the undo/redo queue changes
            addItem = remember(fit, undoRedoQueue) {
                CargoEmptySlotAction(
                    undoRedoQueue = undoRedoQueue,
                    fit = fit
                )
            }
        )
    }
}
