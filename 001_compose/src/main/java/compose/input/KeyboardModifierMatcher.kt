package compose.input

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isCtrlPressed
import androidx.compose.ui.input.pointer.isMetaPressed
import androidx.compose.ui.input.pointer.isShiftPressed

/**
 * This is read once. A missing property reads as empty, which counts as not macOS.
 */
internal val isMacOs: Boolean = System.getProperty("os.name").orEmpty().startsWith("Mac")

/**
 * Matches the exact set of keyboard modifiers pressed: shift, alt and command must be pressed iff required.
 * Command is Meta on macOS and Ctrl elsewhere; the other one of the two must be up.
 */
data class KeyboardModifierMatcher(
    val shiftRequired: Boolean = false,
    val commandRequired: Boolean = false,
    val altRequired: Boolean = false,
) {
    // Each builder returns a new matcher, so KeyboardModifierMatcher().cmd().shift() requires
    // exactly Shift plus command.
    fun shift() = copy(shiftRequired = true)

    fun cmd() = copy(commandRequired = true)

    fun alt() = copy(altRequired = true)

    fun matches(event: KeyEvent): Boolean =
        matches(event.isShiftPressed, event.isAltPressed, event.isCtrlPressed, event.isMetaPressed)

    fun matches(modifiers: PointerKeyboardModifiers): Boolean =
        matches(modifiers.isShiftPressed, modifiers.isAltPressed, modifiers.isCtrlPressed, modifiers.isMetaPressed)

    private fun matches(shift: Boolean, alt: Boolean, ctrl: Boolean, meta: Boolean): Boolean {
        // On macOS with command required, Ctrl+C fails because Ctrl is the other key and must be
        // up; ⌘C matches.
        val command = if (isMacOs) meta else ctrl
        val other = if (isMacOs) ctrl else meta
        return shift == shiftRequired && alt == altRequired && command == commandRequired && !other
    }

    companion object {
        val command = KeyboardModifierMatcher().cmd()
    }
}
