package compose.widgets

import androidx.compose.runtime.Composable

/**
 * Receiver for the content block; each button call appends one segment, in call order.
 */
interface SegmentedButtonsScope {

    /**
     * Add a button to the end of this segmented button.
     *
     * @param content A composable function with a boolean [selected] property. The composable
     * content is responsible for highlighting whether the button is selected, usually by changing
     * the text color.
     */
    fun button(content: @Composable (selected: Boolean) -> Unit)
}
