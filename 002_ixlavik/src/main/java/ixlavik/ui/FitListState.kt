package ixlavik.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import compose.widgets.SingleItemListSelectionModel
import ixlavik.FitHandle

/**
 * The state of the fit list showing [fitHandles]: its selection and the fit whose name is being edited.
 */
class FitListState(
    val fitHandles: List<FitHandle>,
    val lazyListState: LazyListState,
    val isQueryEmpty: Boolean,
) {

    /**
     * Built once from fitHandles. A different list needs a new FitListState for the selection to
     * follow it.
     */
    val selectionModel = SingleItemListSelectionModel(fitHandles)

    /** The fit whose row shows the name editor; null when none. */
    var fitHandleBeingRenamed: FitHandle? by mutableStateOf(null)
}
