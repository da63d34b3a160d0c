package ixlavik.ui.tournaments

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import compose.widgets.SingleItemListSelectionModel
import ixlavik.tournaments.Composition

/**
 * The compositions shown in the list (all of them, or those matching the search query), their selection, and the
 * one whose name is being edited.
 */
class CompositionsListState(
    val compositions: List<Composition>,
    val lazyListState: LazyListState,
    queryIsEmpty: Boolean,
) {

    /** Whether the list is unfiltered; tells "no compositions yet" from "no matching compositions". */
    val isQueryEmpty = queryIsEmpty

    /**
     * The selection is built from this list only, so a new list needs a new state.
     */
    val selectionModel = SingleItemListSelectionModel(compositions)

    /** The composition whose row shows a name editor; null when none is renamed. */
    var compositionBeingRenamed: Composition? by mutableStateOf(null)
}

/**
 * The row of the composition at [index] in the compositions list.
 */
@Composable
fun LazyItemScope.compositionsListItem(
    index: Int,
    compositions: List<Composition>,
    state: CompositionsListState,
    onRenameComposition: (Composition, String) -> Unit,
    onEditingNameFinished: (Composition) -> Unit,
    onShowComposition: (Composition) -> Unit,
) {
    // Builds the row content from these callbacks and invokes it with this item scope and [index].
    CompositionItemContent(
        compositions = compositions,
        state = state,
        onRenameComposition = onRenameComposition,
        onEditingNameFinished = onEditingNameFinished,
        onShowComposition = onShowComposition,
    )(this, index)
}
