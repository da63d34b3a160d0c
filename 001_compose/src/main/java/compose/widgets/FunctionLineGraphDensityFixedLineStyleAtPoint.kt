package compose.widgets

/**
 * Ignores x and y: every point gets the same style.
 */
class FunctionLineGraphDensityFixedLineStyleAtPoint(private val it: LineStyle) : (Double, Double) -> LineStyle {
    override fun invoke(x: Double, y: Double) = it
}
