/*
 * Composes the empty implant row and gives it two actions bound to the fit and undo/redo queue:
 * fitting a single implant, and applying a pirate implant set.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import ixlavik.fitting.Fit

internal class ImplantSectionEmptyRowContent(
    private val scope: GridScope,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() = with(scope) {
        // Keyed on fit and queue, so both action objects are rebuilt only when either changes, not
        // on every recomposition.
        val fitImplant = remember(fit, undoRedoQueue) { ImplantSectionEmptySlotAction(fit, undoRedoQueue) }
        val setPirateImplantSet = remember(fit, undoRedoQueue) { ImplantSectionPirateImplantSetAction(undoRedoQueue, fit) }
        EmptyImplantSlotRow(fitImplant, setPirateImplantSet)
    }
}
