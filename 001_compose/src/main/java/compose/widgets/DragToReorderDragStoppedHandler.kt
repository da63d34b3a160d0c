/*
 * Ends a drag by passing the dragged row index and the marker row index to onDrop, then calling
 * the helper's onDragStopped, and finally resetting the stored pointer offset.
 */
package compose.widgets

import androidx.compose.runtime.MutableFloatState
import kotlinx.coroutines.CoroutineScope

internal class DragToReorderDragStoppedHandler(
    private val helper: DragRowsToReorderHelper,
    private val onDrop: (Int, Int) -> Unit,
    private val relativeDraggedPointYState: MutableFloatState,
) : suspend (CoroutineScope, Float) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, velocity: Float) {
        val draggedRowIndex = helper.draggedRowIndex
        val dragTargetMarkerRowIndex = helper.dragTargetMarkerRowIndex
        // A negative dragged index or a missing marker skips both onDrop and onDragStopped, but
        // the offset below is reset in every case.
        if (draggedRowIndex >= 0 && dragTargetMarkerRowIndex != null) {
            onDrop(draggedRowIndex, dragTargetMarkerRowIndex)
            helper.onDragStopped()
        }
        DragToReorderSupport.setRelativeDraggedPointY(relativeDraggedPointYState, 0f)
    }
}
