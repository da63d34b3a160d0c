/*
 * While a drag is active, converts pointer moves into raw drag deltas so the dragged content
 * follows the first unconsumed pointer. The grab offset stored at drag start is kept between the
 * pointer and the content's top.
 */
package compose.widgets

import androidx.compose.foundation.gestures.DraggableState
import androidx.compose.runtime.MutableFloatState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEvent

internal class DragToReorderPointerMoveHandler(
    private val helper: DragRowsToReorderHelper,
    private val draggableState: DraggableState,
    private val relativeDraggedPointYState: MutableFloatState,
) : (AwaitPointerEventScope, PointerEvent) -> Unit {

    override fun invoke(scope: AwaitPointerEventScope, event: PointerEvent) {
        // while dragging, keep the dragged content under the first unconsumed pointer
        if (helper.isDragging) {
            // An event whose changes are all consumed moves nothing.
            if (!event.changes.all { it.isConsumed }) {
                val pointerInput =
                    event.changes.first { !it.isConsumed }
                val pointerInputY = pointerInput.position.y
                val relativeDraggedPointY =
                    DragToReorderSupport.readRelativeDraggedPointY(relativeDraggedPointYState)
                // Example: a pointer at y 250 with a stored offset of 30 wants the content at 220,
                // so content at 200 gets a delta of 20.
                val desiredPointerInputYPos = pointerInputY - relativeDraggedPointY
                // Requires the helper to hold a content position whenever it reports dragging, or
                // this line throws.
                val currentDraggedPos = helper.draggedContentPosition!!
                draggableState.dispatchRawDelta(desiredPointerInputYPos - currentDraggedPos.y)
            }
        }
    }
}
