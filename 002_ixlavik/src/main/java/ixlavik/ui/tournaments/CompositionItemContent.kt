/*
 * Draws one row of a lazy list of compositions, showing either an inline name editor or a
 * hoverable list item. The class holds the list, the shared rename state and the callbacks, and
 * `invoke` is called once per row index. Whether the row matches `state.compositionBeingRenamed`
 * decides which of the two is drawn.
 */
package ixlavik.ui.tournaments

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import compose.input.ClickCount
import compose.input.onMousePress
import compose.utils.highlightOnHover
import ixlavik.tournaments.Composition

class CompositionItemContent(
    private val compositions: List<Composition>,
    private val state: CompositionsListState,
    private val onRenameComposition: (Composition, String) -> Unit,
    private val onEditingNameFinished: (Composition) -> Unit,
    private val onShowComposition: (Composition) -> Unit,
) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must be within bounds of `compositions`, or this lookup throws.
        val composition = compositions[index]
        if (composition == state.compositionBeingRenamed) {
            CompNameEditor(
                composition.name,
                Modifier.fillMaxWidth(),
                remember(onRenameComposition, composition) { { onRenameComposition(composition, it) } },
                remember(onEditingNameFinished, composition) { { onEditingNameFinished(composition) } }
            )
        } else {
            // Only double clicks are handled here, and they are consumed.
            CompositionListItem(
                composition.name,
                Modifier
                    .fillMaxWidth()
                    // A double click opens the composition
                    .onMousePress(
                        clickCount = ClickCount.DOUBLE,
                        consumeEvent = true,
                        onPress = remember(onShowComposition, composition) {
                            { onShowComposition(composition) }
                        }
                    )
                    .highlightOnHover()
            )
        }
    }

}
