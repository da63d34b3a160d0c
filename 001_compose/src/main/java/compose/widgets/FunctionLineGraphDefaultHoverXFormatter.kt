/*
 * Formats an x value as text with plain Double.toString, with no rounding.
 */
package compose.widgets

internal object FunctionLineGraphDefaultHoverXFormatter : (Double) -> String {
    override fun invoke(value: Double): String = value.toString()
}
