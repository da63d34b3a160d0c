/*
 * Draws horizontal grid lines across the full canvas width and labels each one with its value,
 * formatted by the y-label formatter. Each pair in positions holds the pixel y first and the data
 * value second. The sequence is walked again on every invoke. Each label is measured as one
 * unwrapped line and placed just above its line.
 */
package compose.widgets

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.toSize
import compose.utils.contains

internal class FunctionLineGraphHorizontalLinesDrawer(
    private val positions: Sequence<Pair<Float, Double>>,
    private val props: GraphProperties,
    private val textMeasurer: TextMeasurer,
    private val offset: Int
) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        with(drawScope) {
            positions.forEach { (yPx, y) ->
                drawLine(
                    props.lineColor,
                    start = Offset(0F, yPx),
                    end = Offset(size.width, yPx)
                )
                val gridLabel = props.yLabelFormatter(y)
                val textLayout = textMeasurer.measure(
                    text = gridLabel,
                    softWrap = false,
                    maxLines = 1
                )
                // TODO Fix layout so that labels are left centered
                val dstOffset = Offset(0F, yPx - offset - textLayout.size.height)

                // The label's bottom edge sits offset px above the line. For example, yPx 100,
                // offset 4 and height 20 give a top of 76 and a bottom of 96.
                val boundaries = Rect(dstOffset, textLayout.size.toSize())
                // A label that fails the contains check against the canvas rectangle, such as one
                // above a line near the top, is skipped rather than clipped.
                if (Rect(Offset.Zero, size).contains(boundaries)) {
                    drawText(
                        textLayoutResult = textLayout,
                        color = props.labelColor,
                        topLeft = dstOffset,
                    )
                }
            }
        }
    }
}
