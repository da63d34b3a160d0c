/*
 * Draws the container's own content first, then the helper's drag target marker on top of it.
 */
package compose.widgets

import androidx.compose.ui.graphics.drawscope.ContentDrawScope

internal class DragToReorderContainerDrawer(private val helper: DragRowsToReorderHelper) :
    (ContentDrawScope) -> Unit {
    override fun invoke(scope: ContentDrawScope) {
        scope.drawContent()
        with(helper) { scope.drawDragTargetMarker() }
    }
}
