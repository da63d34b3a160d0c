/*
 * Starts a drag by storing the cancel callback on the helper. If the row's bounds are already
 * known, it records how far below the row's top the pointer went down and passes the content, move
 * check and bounds to the helper. With unknown bounds, only the cancel callback is set.
 */
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import kotlinx.coroutines.CoroutineScope

internal class DragToReorderDragStartedHandler(
    private val helper: DragRowsToReorderHelper,
    private val onDragCancelled: (() -> Unit)?,
    private val boundsState: MutableState<Rect?>,
    private val draggableContent: @Composable (() -> Unit),
    private val canMoveToRow: (Int) -> Boolean,
    private val relativeDraggedPointYState: MutableFloatState,
) : suspend (CoroutineScope, Offset) -> Unit {
    override suspend fun invoke(scope: CoroutineScope, startedPosition: Offset) {
        helper.onDragCancelled = onDragCancelled
        DragToReorderSupport.readBounds(boundsState)?.let { bounds ->
            DragToReorderSupport.setRelativeDraggedPointY(relativeDraggedPointYState,  startedPosition.y - bounds.top)
            helper.onDragStarted(
                draggableContent = draggableContent,
                canMoveToRow = canMoveToRow,
                draggedRowBounds = bounds
            )
        }
    }
}
