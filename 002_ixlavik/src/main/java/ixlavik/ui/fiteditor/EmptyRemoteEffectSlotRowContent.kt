/*
 * Renders an empty remote-effect slot row in a grid; each call of the instance, which is itself a
 * composable function, remembers a slot action and hands it, with the constructor's texts and
 * callbacks, to EmptyRemoteEffectSlotRow.
 */
package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import compose.widgets.GridScope
import ixlavik.fitting.Fit
import ixlavik.ui.widgets.StandardDialogs

class EmptyRemoteEffectSlotRowContent(
    private val gridScope: GridScope,
    private val emptySlotTestTag: String,
    private val emptySlotText: String,
    private val remoteEffectSelectionFromClipboardText: suspend (String) -> RemoteEffectSelection,
    private val fit: Fit,
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val remoteFitActions: RemoteEffectFitActions,
    private val editedRemoteEffectRow: EditedRemoteEffectRow<RemoteEffectSelection>,
    private val dialogs: StandardDialogs,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The slot action is only recreated when the fit, the undo queue or the actions change
        val remoteEffectSlotAction = remember(fit, undoRedoQueue, remoteFitActions) {
            RemoteEffectEmptySlotAction(undoRedoQueue, remoteFitActions, fit, dialogs)
        }

        with(gridScope) {
            // Clipboard parsing and edited-row state pass through unchanged; only the slot action
            // is built here.
            EmptyRemoteEffectSlotRow(
                emptySlotTestTag,
                emptySlotText,
                remoteEffectSelectionFromClipboardText,
                remoteEffectSlotAction,
                editedRemoteEffectRow
            )
        }
    }
}
