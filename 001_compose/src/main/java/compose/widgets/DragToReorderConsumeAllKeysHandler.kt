/*
 * Reports every key event as handled, so no key passes through.
 */
package compose.widgets

import androidx.compose.ui.input.key.KeyEvent

internal data object DragToReorderConsumeAllKeysHandler : (KeyEvent) -> Boolean {
    override fun invoke(it: KeyEvent): Boolean =
        true
}
