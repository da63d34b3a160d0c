package compose.widgets

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.ZeroCornerSize
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

/**
 * Draw the segmented buttons.
 *
 * @param selectedButton The index of the selected button.
 * @param onButtonSelected Called when a button is pressed with the index of the button selected.
 * @param modifier See [Modifier].
 * @param shape The shape of the segmented button container.
 * @param border Optional button border.
 * @param selectedBackground The background color applied to the selected button .
 */
@Composable
fun SegmentedButtons(
    selectedButton: Int?,
    onButtonSelected: (Int) -> Unit,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape,
    border: BorderStroke? = ButtonDefaults.outlinedBorder,
    selectedBackground: Color = MaterialTheme.colors.secondary,
    content: SegmentedButtonsScope.() -> Unit
) {
    // Collect the buttons.
    val buttons = remember(content) {
        val result = mutableListOf<@Composable ((Boolean) -> Unit)>()
        val scope = object : SegmentedButtonsScope {
            override fun button(content: @Composable (selected: Boolean) -> Unit) {
                result += content
            }
        }
        scope.content()
        result
    }
    // Keeps the latest callback without rebuilding the click handlers when the caller passes a new
    // lambda.
    val currentOnButtonSelected by rememberUpdatedState(onButtonSelected)

    // Max intrinsic height makes every button as tall as the tallest one.
    Row(
        modifier = modifier.height(IntrinsicSize.Max),
        horizontalArrangement = Arrangement.spacedBy(-(border?.width ?: 0.dp)),
        verticalAlignment = Alignment.Top
    ) {

        for ((index, buttonContent) in buttons.withIndex()) {
            // A null or out-of-range selectedButton leaves every button unselected.
            val selected = selectedButton == index
            val buttonShape = when {
                // A single button keeps all four corners of the container shape.
                buttons.size == 1 -> {
                    // If there is only one button, it should look exactly like a regular button.
                    shape
                }
                // The first button keeps only its start corners so it joins flat against the next
                // button.
                index == 0 -> shape.copy(topEnd = ZeroCornerSize, bottomEnd = ZeroCornerSize)
                index == buttons.lastIndex -> shape.copy(topStart = ZeroCornerSize, bottomStart = ZeroCornerSize)
                else -> RectangleShape
            }
            val colors = ButtonDefaults.buttonColors(
                backgroundColor = if (selected) selectedBackground else MaterialTheme.colors.surface
            )
            OutlinedButton(
                onClick = {
                    if (selectedButton != index) {
                        currentOnButtonSelected(index)
                    }
                },
                shape = buttonShape,
                border = border,
                colors = colors
            ) {
                buttonContent(selected)
            }
        }
    }
}
