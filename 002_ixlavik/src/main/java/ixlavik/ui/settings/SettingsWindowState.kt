package ixlavik.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.awt.ComposeWindow
import kotlinx.coroutines.awaitCancellation

/**
 * Whether the settings window is open, and the pane it shows.
 */
sealed class SettingsWindowState {

    object Closed : SettingsWindowState()

    /**
     * A new Open starts on the default pane unless one is given.
     */
    class Open(pane: SettingsPane = SettingsPane.default) : SettingsWindowState() {

        /**
         * Backed by Compose state, so setting the pane recomposes its readers.
         */
        var pane: SettingsPane by mutableStateOf(pane)

        /** The window, while it is shown; brought to front when asked to show again. */
        var window: ComposeWindow? = null
    }
}

/**
 * Registers [window] as the settings window of [state] until cancelled.
 */
suspend fun settingsWindowEffect(state: SettingsWindowState.Open, window: ComposeWindow) {
    state.window = window
    try {
        awaitCancellation()
    } finally {
        // Cleared in finally, so cancellation always unregisters the window.
        state.window = null
    }
}
