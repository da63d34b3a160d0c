/*
 * Draws each path with the style at the same index, using that style's brush and draw style. A
 * null style skips its path. styles needs at least as many entries as paths.
 */
package compose.widgets

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope

internal class FunctionLineGraphLinePathsDrawer(
    private val paths: List<Path>,
    private val styles: List<LineStyle?>,
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // This loop runs over the indices of paths only, so any extra styles are never read.
        for (i in paths.indices) {
            val style: LineStyle? = styles[i]
            if (style != null) {
                drawScope.drawPath(paths[i], style.brush, style = style.drawStyle)
            }
        }
    }
}
