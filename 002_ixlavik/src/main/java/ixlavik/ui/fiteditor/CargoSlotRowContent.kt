/*
 * Draws one filled cargo hold row in a grid, passing the item, its slot index and remembered slot
 * actions built from the fit and undo/redo queue.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.TestTags
import ixlavik.fitting.CargoItem
import ixlavik.fitting.Fit

internal class CargoSlotRowContent(
    private val scope: GridScope,
    private val slotIndex: Int,
    private val cargoItem: CargoItem,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue
) {

    @Composable
    operator fun invoke() {
        scope.CargoSlotRow(
            testTag = TestTags.FitEditor.cargoholdRow(slotIndex),
            cargoItem = cargoItem,
            slotIndex = slotIndex,
            actions = rememberCargoSlotActions(
                fit = fit,
                slotIndex = slotIndex,
                undoRedoQueue = undoRedoQueue
            )
        )
    }
}
