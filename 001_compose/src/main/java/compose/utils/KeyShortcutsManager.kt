package compose.utils

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import compose.input.KeyShortcut

/**
 * Composables with no provider above them read a manager made by defaultFactory.
 */
val LocalKeyShortcutsManager = compositionLocalOf<KeyShortcutsManager>(
    defaultFactory = { KeyShortcutsManager() }
)

@Composable
fun ProvideKeyShortcutsManager(
    keyShortcutsManager: KeyShortcutsManager = remember { KeyShortcutsManager() },
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalKeyShortcutsManager provides keyShortcutsManager, content = content)
}

/**
 * Window-wide shortcuts: registered by composables while they are in composition, run by [processKeyEvent].
 */
class KeyShortcutsManager {
    private val registrations = mutableListOf<Pair<KeyShortcut, State<() -> Unit>>>()

    /**
     * Registers [action] for [shortcut] while the caller stays in composition; the latest registration of a shortcut wins.
     */
    @Composable
    fun register(shortcut: KeyShortcut, action: () -> Unit) {
        val currentAction = rememberUpdatedState(action)
        DisposableEffect(this, shortcut) {
            val registration = shortcut to currentAction
            registrations.add(registration)
            onDispose { registrations.remove(registration) }
        }
    }

    /**
     * On a key down, runs the action of the latest registered shortcut matching [event]; returns whether one ran.
     */
    fun processKeyEvent(event: KeyEvent): Boolean {
        if (event.type != KeyEventType.KeyDown) return false
        val action = registrations.lastOrNull { it.first matches event }?.second ?: return false
        action.value()
        return true
    }
}
