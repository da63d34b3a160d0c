/*
 * Moves the dragged content vertically by each drag delta, then asks the helper's bring-into-view
 * requester to scroll the content's new area into view.
 */
package compose.widgets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.toSize
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DragToReorderDragDeltaHandler(
    private val helper: DragRowsToReorderHelper,
    private val coroutineScope: CoroutineScope,
) : (Float) -> Unit {
    override fun invoke(dragDelta: Float) {
        // With no current position, the position stays null and no scrolling is requested.
        helper.draggedContentPosition =
            helper.draggedContentPosition?.plus(Offset(0f, dragDelta))

        val draggedPos = helper.draggedContentPosition
        val draggedContentSize = helper.draggedContentSize
        if (draggedPos != null && draggedContentSize != null) {
            // bringIntoView suspends, so it is launched in the given scope rather than run inside
            // this non-suspending delta callback.
            coroutineScope.launch {
                helper.bringIntoViewRequester.bringIntoView(
                    Rect(draggedPos, draggedContentSize.toSize())
                )
            }
        }
    }
}
