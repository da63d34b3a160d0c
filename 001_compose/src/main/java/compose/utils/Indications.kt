/*
 * Feeds hover interactions into an indication built from a shape, color and alpha. The indication
 * and hoverable modifiers share one remembered interaction source, so the indication sees the
 * hover events that hoverable emits.
 */
package compose.utils

import androidx.compose.foundation.Indication
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.indication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape

fun Modifier.highlightOnHover(
    shape: Shape = RectangleShape,
    color: Color = Color.Gray,
    alpha: Float = 0.1f,
): Modifier = composed {
    // Remembered inside composed so each modified element keeps its own source across
    // recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    this
        .indication(interactionSource, rememberHighlight(shape, color, alpha))
        .hoverable(interactionSource)
}

/**
 * Keyed on all three parameters, so a new HighlightIndication is built only when one of them
 * changes.
 */
@Composable
fun rememberHighlight(shape: Shape = RectangleShape, color: Color = Color.Gray, alpha: Float = 0.1f): Indication = remember(shape, color, alpha) {
    HighlightIndication(shape, color, alpha)
}
