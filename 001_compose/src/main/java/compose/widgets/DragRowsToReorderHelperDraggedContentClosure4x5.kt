package compose.widgets

import androidx.compose.ui.input.key.KeyEvent

internal data object DragRowsToReorderHelperDraggedContentClosure4x5 : (KeyEvent) -> Boolean {
    /**
     * Returns true for every key event, marking each one as handled.
     */
    override fun invoke(it: KeyEvent): Boolean =
        true
}
