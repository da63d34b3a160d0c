package ixlavik.ui.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Supplies the text field of a [Spinner]; [arrows] are the spinner's up/down buttons.
 */
interface SpinnerTextFieldProvider {
    /**
     * The provider places [arrows] itself; the spinner only supplies them.
     */
    @Composable
    fun textField(value: String, onValueChange: (String) -> Unit, arrows: @Composable () -> Unit)
}

/**
 * The values of a [Spinner]: those in [range], stepped by [step]; [mapToValue] parses a text (null
 * when it doesn't parse) and [mapToText] formats a value.
 */
class DiscreteRangeSpinnerModel<T : Comparable<T>>(
    private val range: ClosedRange<T>,
    private val step: T,
    private val plus: (T, T) -> T,
    private val minus: (T, T) -> T,
    private val mapToValue: String.() -> T?,
    private val mapToText: (T) -> String,
) {

    /**
     * The text of the value a step up (or down) from that of [text], kept in the range (so a text
     * outside it is brought back in); null when the text doesn't parse.
     */
    fun stepped(text: String, up: Boolean): String? {
        // Text that doesn't parse gives null, so a click leaves the typed text as it is.
        val value = text.mapToValue() ?: return null
        val next = if (up) plus(value, step) else minus(value, step)
        // Clamping comes after the step, so going past an end stops on it. For example, with range
        // 0..10 and step 3, 9 up gives 12, shown as 10. An out-of-range 50 down gives 47, also
        // shown as 10.
        return mapToText(next.coerceIn(range.start, range.endInclusive))
    }
}

/**
 * A text field with up/down arrows stepping its value within the model's range.
 */
@Composable
fun <T : Comparable<T>> Spinner(
    value: String,
    onTextChanged: (String) -> Unit,
    textFieldProvider: SpinnerTextFieldProvider,
    model: DiscreteRangeSpinnerModel<T>,
) {
    textFieldProvider.textField(value, onTextChanged) {
        Column {
            // Up first, so the up arrow sits above the down arrow in the column.
            for (up in listOf(true, false)) {
                // The click steps the value shown in this composition and reports the result
                // through [onTextChanged].
                IconButton(
                    onClick = { model.stepped(value, up)?.let(onTextChanged) },
                    modifier = Modifier.size(20.dp),
                ) {
                    Icon(
                        imageVector = if (up) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                        contentDescription = if (up) "Increase" else "Decrease",
                    )
                }
            }
        }
    }
}
