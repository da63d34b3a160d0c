/*
 * Layout callback that writes the row's bounds within its parent into the shared bounds state,
 * which the drag-started handler reads as the dragged row's bounds.
 */
package compose.widgets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent

internal class DragToReorderDraggedRowBoundsListener(boundsState: MutableState<Rect?>) :
    (LayoutCoordinates) -> Unit {
    private val boundsState: MutableState<Rect?>

    init {
        this.boundsState = boundsState
    }

    override fun invoke(it: LayoutCoordinates) {
        DragToReorderSupport.setBounds(boundsState, it.boundsInParent())
    }
}
