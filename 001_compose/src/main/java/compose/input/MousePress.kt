package compose.input

import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isPrimaryPressed
import androidx.compose.ui.input.pointer.isSecondaryPressed
import androidx.compose.ui.input.pointer.onPointerEvent
import java.awt.event.MouseEvent

/**
 * The ordinal plus one is the required AWT click count: 1 for SINGLE, 2 for DOUBLE.
 */
enum class ClickCount { SINGLE, DOUBLE }

/**
 * Calls [onPress] on a primary-button press not yet consumed, with the AWT click count of [clickCount] and exactly
 * the keyboard modifiers of [keyboardModifier]. The press is consumed only if [consumeEvent].
 */
fun Modifier.onMousePress(
    clickCount: ClickCount = ClickCount.SINGLE,
    keyboardModifier: KeyboardModifierMatcher = KeyboardModifierMatcher(),
    consumeEvent: Boolean = false,
    onPress: () -> Unit
): Modifier = onPointerEvent(PointerEventType.Press) { event ->
    val change = event.changes.first()
    // A native event that is not an AWT MouseEvent counts as a single click.
    val count = (event.nativeEvent as? MouseEvent)?.clickCount ?: 1
    // A third click has count 3, so it matches neither SINGLE nor DOUBLE. A press already consumed
    // by an inner handler is skipped.
    if (!change.isConsumed && event.buttons.isPrimaryPressed && count == clickCount.ordinal + 1 &&
        keyboardModifier.matches(event.keyboardModifiers)
    ) {
        onPress()
        if (consumeEvent) change.consume()
    }
}

/**
 * Calls [onOpen] with the element-local position of a secondary-button press, and consumes it.
 */
fun Modifier.onOpenContextMenu(onOpen: (position: Offset) -> Unit): Modifier =
    onPointerEvent(PointerEventType.Press) { event ->
        if (event.buttons.isSecondaryPressed) {
            // Only the first pointer change is used for the position and is consumed.
            val change = event.changes.first()
            onOpen(change.position)
            change.consume()
        }
    }
