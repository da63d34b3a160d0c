package compose.widgets

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawStyle
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp

/**
 * The second constructor wraps a colour in a SolidColor brush.
 */
data class LineStyle(val brush: Brush, val drawStyle: DrawStyle) {
    constructor(color: Color, drawStyle: DrawStyle) : this(SolidColor(color), drawStyle)
}

/**
 * A function drawn by [FunctionLineGraph], sampled every [samplingStepPx] pixels over [samplingRange] (the whole x
 * range when null). [lineStyle] gives, per density, the style at each point, or null where the line is not drawn.
 */
class GraphLine(
    val name: String,
    val function: (Double) -> Double,
    val samplingRange: ClosedFloatingPointRange<Double>? = null,
    val samplingStepPx: Float = 1f,
    val lineWidth: Float = 1f,
    lineStyle: Density.() -> (Double, Double) -> LineStyle? = DefaultLineStyleAtPoint,
    val valueFormatter: ((Double) -> String)? = null,
) {
    /**
     * Needs a Density receiver before it yields the per-point style function.
     */
    val lineStyleAtPoint = lineStyle
}

/**
 * Offsets and distances are Dp, so drawing needs a density to turn them into pixels.
 */
data class GraphProperties(
    val lineColor: Color,
    val labelColor: Color,
    val xLabelOffset: Dp,
    val yLabelOffset: Dp,
    val verticalLinesMinDistance: Dp,
    val horizontalLinesMinDistance: Dp,
    val xLabelFormatter: (Double) -> String,
    val yLabelFormatter: (Double) -> String,
    val hoverLineProperties: GraphHoverLineProperties,
)
