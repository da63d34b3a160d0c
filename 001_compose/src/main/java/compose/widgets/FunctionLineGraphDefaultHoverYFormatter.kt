/*
 * Formats a y value as text with plain Double.toString, with no rounding.
 */
package compose.widgets

internal object FunctionLineGraphDefaultHoverYFormatter : (Double) -> String {
    override fun invoke(value: Double): String = value.toString()
}
