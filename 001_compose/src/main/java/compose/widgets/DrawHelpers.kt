/*
 * Converts between canvas pixels and function coordinates for a graph, flipping y so larger values
 * draw higher. The scale factors are fixed when the object is built, from each range's size and
 * the canvas size.
 */
package compose.widgets

import androidx.compose.ui.geometry.Size
import kotlin.ranges.ClosedFloatingPointRange

internal class DrawHelpers(
    // The function domain covered by the graph
    val xRange: ClosedFloatingPointRange<Double>,
    val yRange: ClosedFloatingPointRange<Double>,

    // The line to draw
    val line: GraphLine?,

    // The size of the Canvas
    val size: Size
) {
    private val xFactor = xRange.size / size.width
    private val yFactor = yRange.size / size.height

    fun xPxToFunction(xPx: Float): Double = xRange.start + xFactor * xPx
    fun yPxToFunction(yPx: Float): Double = yRange.start + yFactor * (size.height - yPx)
    fun functionPx(xPx: Float): Float {
        if (line === null) error("Can't compute function; line has not been specified")
        val x = xPxToFunction(xPx)
        val y = line.function(x)
        // Inverts yPxToFunction: the function value at this pixel column becomes a pixel row
        // measured from the top.
        return (size.height - (y - yRange.start) / yFactor).toFloat()
    }

    fun functionXToPx(x: Double): Double = (x - xRange.start) / xFactor
}
