package compose.widgets

import androidx.compose.ui.graphics.drawscope.ContentDrawScope

private class DragMarkerContentDrawer(private val helper: DragRowsToReorderHelper) :
    (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // Content is drawn first so the marker is painted over it.
        scope.drawContent()
        helper.drawDragTargetMarker(scope)
    }
}
