package compose.widgets

import androidx.compose.ui.graphics.drawscope.ContentDrawScope

internal class DragRowsToReorderHelperDragToReorderContainerClosure1x1x1(private val helper: DragRowsToReorderHelper) :
    (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        // Content is drawn first so the marker is painted over it.
        scope.drawContent()
        with(helper) { scope.drawDragTargetMarker() }
    }
}
