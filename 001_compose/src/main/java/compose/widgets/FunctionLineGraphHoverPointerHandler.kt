package compose.widgets

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

/**
 * Keeps selectedX at the hovered x pixel, null once the pointer leaves.
 */
internal class FunctionLineGraphHoverPointerHandler(private val selectedX: MutableState<Float?>) {
    // Handles one pointer event per gesture: tracks the hovered x position, clears it on exit.
    suspend fun AwaitPointerEventScope.invoke() {
        // Suspends until the next pointer event arrives.
        val event = awaitPointerEvent()

        when (event.type) {
            // Enter sets a value at once, before any move.
            PointerEventType.Enter, PointerEventType.Move -> {
                // Only the first change's x is kept; with no changes the selection becomes null.
                selectedX.value = event.changes.firstOrNull()?.position?.x
            }
            // Other event types such as Press leave the selection unchanged.
            PointerEventType.Exit -> {
                selectedX.value = null
            }
        }
    }
}
