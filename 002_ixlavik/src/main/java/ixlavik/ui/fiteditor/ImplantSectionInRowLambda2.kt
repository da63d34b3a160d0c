package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import ixlavik.fitting.Fit

internal class ImplantSectionInRowLambda2(
    private val scope: GridScope,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() = with(scope) {
        // Keyed on fit and undoRedoQueue, so both callbacks are rebuilt only when either changes,
        // not on every recomposition.
        val replace10Implants = remember(fit, undoRedoQueue) { ImplantSectionFitLambda(fit, undoRedoQueue) }
        val setPirateImplantSet = remember(fit, undoRedoQueue) { ImplantSectionQueueLambda(undoRedoQueue, fit) }
        EmptyImplantSlotRow(replace10Implants, setPirateImplantSet)
    }
}
