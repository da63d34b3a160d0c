package compose.input

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.nativeKeyCode
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.Modifier

/**
 * Equality covers both the key and the modifier matcher, so shortcuts with the same key but
 * different modifiers are distinct.
 */
data class KeyShortcut(
    val key: Key,
    val keyboardModifierMatcher: KeyboardModifierMatcher = KeyboardModifierMatcher(),
) {
    /**
     * The event type is not checked, so a shortcut matches both its key down and key up.
     */
    infix fun matches(event: KeyEvent): Boolean = event.key == key && keyboardModifierMatcher.matches(event)

    /**
     * The label shown to users, e.g. "Ctrl+Shift+C", or "⇧⌘C" on macOS.
     */
    override fun toString(): String {
        // AWT gives the name for the native key code, and that name can depend on the JVM's
        // locale.
        val keyText = java.awt.event.KeyEvent.getKeyText(key.nativeKeyCode)
        return with(keyboardModifierMatcher) {
            // The macOS symbols follow the fixed order ⌥⇧⌘ and then the key; other systems join
            // names in the order Ctrl, Alt, Shift, key.
            if (isMacOs) {
                (if (altRequired) "⌥" else "") + (if (shiftRequired) "⇧" else "") + (if (commandRequired) "⌘" else "") + keyText
            } else {
                listOfNotNull(
                    "Ctrl".takeIf { commandRequired },
                    "Alt".takeIf { altRequired },
                    "Shift".takeIf { shiftRequired },
                    keyText
                ).joinToString("+")
            }
        }
    }

    companion object {
        /**
         * Command is ⌘ on macOS and Ctrl elsewhere, so this is ⌘W or Ctrl+W.
         */
        val closeUi = KeyShortcut(Key.W, KeyboardModifierMatcher.command)
        val esc = KeyShortcut(Key.Escape)
        val copyToClipboard = KeyShortcut(Key.C, KeyboardModifierMatcher.command)
        val renameItem = KeyShortcut(Key.F2)
        /**
         * Either plain Delete or command plus Backspace deletes.
         */
        val deleteItem: List<KeyShortcut> = listOf(KeyShortcut(Key.Delete), KeyShortcut(Key.Backspace, KeyboardModifierMatcher.command))

        /**
         * Enter and NumPadEnter are separate keys, so both are listed with the same modifiers.
         */
        fun anyEnter(keyboardModifierMatcher: KeyboardModifierMatcher = KeyboardModifierMatcher()): List<KeyShortcut> =
            listOf(KeyShortcut(Key.Enter, keyboardModifierMatcher), KeyShortcut(Key.NumPadEnter, keyboardModifierMatcher))
    }
}

/**
 * The receiver of [onKeyShortcut] handlers; setting [consumeEvent] to false lets the key go on to other handlers.
 */
class KeyShortcutHandlerScope {
    /**
     * Defaults to true, so a handler that leaves this alone consumes the key.
     */
    var consumeEvent: Boolean = true
}

/**
 * Runs [onTriggered] on a key down matching any of [keyShortcuts]. Key events reach only the focused element and its
 * ancestors, so the handler always acts only while this element or a descendant has focus, whatever [onlyWhenFocused].
 */
fun Modifier.onKeyShortcut(
    keyShortcuts: Collection<KeyShortcut>?,
    onlyWhenFocused: Boolean = false,
    onPreview: Boolean = false,
    onTriggered: KeyShortcutHandlerScope.() -> Unit
): Modifier {
    // A null collection returns the receiver unchanged, with no key handler added.
    if (keyShortcuts == null) return this
    val handler = { event: KeyEvent ->
        if (event.type == KeyEventType.KeyDown && keyShortcuts.any { it matches event }) {
            // Each trigger gets a new scope, so a false set by one trigger never carries over to
            // the next.
            KeyShortcutHandlerScope().apply(onTriggered).consumeEvent
        } else {
            // Key ups and keys that match no shortcut are passed on.
            false
        }
    }
    // A preview handler sees the event on the way down, before descendants do; a plain handler
    // sees it after them.
    return if (onPreview) onPreviewKeyEvent(handler) else onKeyEvent(handler)
}

fun Modifier.onKeyShortcut(
    keyShortcut: KeyShortcut,
    onlyWhenFocused: Boolean = false,
    onPreview: Boolean = false,
    onTriggered: KeyShortcutHandlerScope.() -> Unit
): Modifier = onKeyShortcut(listOf(keyShortcut), onlyWhenFocused, onPreview, onTriggered)

fun Modifier.onKeyShortcut(
    key: Key,
    onlyWhenFocused: Boolean = false,
    onPreview: Boolean = false,
    onTriggered: KeyShortcutHandlerScope.() -> Unit
): Modifier = onKeyShortcut(KeyShortcut(key), onlyWhenFocused, onPreview, onTriggered)
