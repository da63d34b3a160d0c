/*
 * Turns an x-axis grid value into its label text with Double.toString.
 */
package compose.widgets

internal object FunctionLineGraphDefaultXLabelFormatter : (Double) -> String {
    override fun invoke(value: Double): String = value.toString()
}
