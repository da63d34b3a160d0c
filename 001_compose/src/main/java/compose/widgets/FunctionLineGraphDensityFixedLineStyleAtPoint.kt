/*
 * Gives the same LineStyle for every (x, y) point, ignoring both coordinates.
 */
package compose.widgets

class FunctionLineGraphDensityFixedLineStyleAtPoint(private val lineStyle: LineStyle) : (Double, Double) -> LineStyle {
    override fun invoke(x: Double, y: Double) = lineStyle
}
