/*
 * Composes one filled implant row, tagging it for tests by its index within the section and wiring
 * its actions to the implant's slot.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import compose.widgets.GridScope
import ixlavik.TestTags
import ixlavik.fitting.Fit
import ixlavik.fitting.Implant

internal class ImplantSectionSlotRowContent(
    private val scope: GridScope,
    private val rowIndexInSection: Int,
    private val implant: Implant,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() = with(scope) {
        // Actions are looked up by fit, the implant type's slot index and the queue, not by the
        // implant instance itself.
        ImplantSlotRow(
                tag = TestTags.FitEditor.implantRow(rowIndexInSection),
                implant = implant,
                actions = rememberImplantSlotActions(fit, implant.type.slotIndex, undoRedoQueue),
        )
    }
}
