/*
 * Draws the empty booster slot row in a grid, passing it a remembered action object built from the
 * current fit and the editor's undo/redo queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import ixlavik.fitting.Fit

private class BoosterSectionEmptyRowContent(
    private val scope: GridScope,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) {

    @Composable
    operator fun invoke() {
        // Called on the grid scope so the row lands in the surrounding grid.
        scope.EmptyBoosterSlotRow(
            // Recreated only when the fit or the undo/redo queue changes
            fitBooster = remember(fit, undoRedoQueue) {
                BoosterSectionEmptySlotAction(
                    fit = fit,
                    undoRedoQueue = undoRedoQueue
                )
            }
        )
    }
}
