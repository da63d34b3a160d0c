/*
 * Draws one filled booster row in a grid, tagged by row position for tests, with remembered slot
 * actions built from the fit and undo/redo queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.TestTags
import ixlavik.fitting.Booster
import ixlavik.fitting.Fit

private class BoosterSectionSlotRowContent(
    private val scope: GridScope,
    private val rowIndex: Int,
    private val booster: Booster,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue
) {
    @Composable
    operator fun invoke() {
        scope.BoosterSlotRow(
            testTag = TestTags.FitEditor.boosterRow(rowIndex),
            booster = booster,
            actions = rememberBoosterSlotActions(
                fit = fit,
                slotIndex = booster.type.slotIndex,
                undoRedoQueue = undoRedoQueue,
            )
        )
    }
}
