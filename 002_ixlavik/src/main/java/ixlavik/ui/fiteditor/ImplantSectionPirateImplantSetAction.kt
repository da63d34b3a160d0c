/*
 * Callable given the chosen pirate set; each call turns it into one replace action per implant
 * type and runs them on the bound fit and queue.
 */
package ixlavik.ui.fiteditor

import eve.data.PirateImplantSet
import ixlavik.fitting.Fit
import ixlavik.utils.groupUndoRedoActions

internal class ImplantSectionPirateImplantSetAction(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val fit: Fit,
) : Function1<PirateImplantSet, Unit> {

    // Fits all implants of the set as a single undoable action
    override fun invoke(pirateSet: PirateImplantSet) {
        // A null result drops that type, so implants yielding no action are skipped instead of
        // failing the whole set.
        val actions = pirateSet.implantTypes.mapNotNull { implantType -> replaceImplantAction(fit, implantType, replaceEquals = false) }
        // If every type yields null, nothing is performed or queued, so no empty undo entry
        // appears.
        if (actions.isNotEmpty()) {
            undoRedoQueue.performAndAppend(groupUndoRedoActions(actions))
        }
    }
}
