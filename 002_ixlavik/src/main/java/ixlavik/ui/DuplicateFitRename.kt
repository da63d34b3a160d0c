package ixlavik.ui

import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import ixlavik.FitHandle

internal suspend fun CoroutineScope.renameDuplicatedFit(
    newFitHandle: FitHandle,
    currentFitListState: State<FitListState>,
) {
    // Wait briefly before starting to rename the new fit
    delay(250)

    // The state is read after the delay because it may have changed meanwhile; -1 means absent.
    val newItemIndex = currentFitListState.value.fitHandles.lastIndexOf(newFitHandle)

    // The new fit may no longer be in the list
    if (newItemIndex != -1) {
        // Marking the handle makes that row show the name editor.
        currentFitListState.value.let { state ->
            state.fitHandleBeingRenamed = newFitHandle
        }
    }
}
