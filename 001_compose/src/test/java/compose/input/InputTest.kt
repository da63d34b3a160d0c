/*
 * Tests the compose.input helpers: exact modifier matching of KeyShortcut and its text form, the
 * order in which onKeyShortcut handlers see a key and pass it on or consume it, and dispatch of
 * mouse presses by click count and keyboard modifier. The key tests run under a compose test rule
 * with focus on an inner box. The mouse test drives an ImageComposeScene directly, putting the
 * click count into the native AWT event sent with each press.
 */
@file:OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)

package compose.input

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerKeyboardModifiers
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.pressKey
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JPanel

class InputTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun modifiersMatchExactly() {
        val ctrlS = KeyShortcut(Key.S, KeyboardModifierMatcher.command)
        // The test expects command to match an event with only Ctrl pressed.
        assertTrue(ctrlS matches KeyEvent(Key.S, KeyEventType.KeyDown, isCtrlPressed = true))
        // Matching is exact: one extra Shift makes the shortcut miss.
        assertFalse(ctrlS matches KeyEvent(Key.S, KeyEventType.KeyDown, isCtrlPressed = true, isShiftPressed = true))
        assertFalse(ctrlS matches KeyEvent(Key.S, KeyEventType.KeyDown))
        // A shortcut with no modifiers also rejects an event with Meta pressed.
        assertFalse(KeyShortcut(Key.S) matches KeyEvent(Key.S, KeyEventType.KeyDown, isMetaPressed = true))
        assertTrue(KeyboardModifierMatcher().shift().matches(PointerKeyboardModifiers(isShiftPressed = true)))
        // The text lists Ctrl before Shift although the matcher was built with shift first.
        assertEquals("Ctrl+Shift+C", KeyShortcut(Key.C, KeyboardModifierMatcher().shift().cmd()).toString())
    }

    @Test
    fun handlersConsumeOrPassOnKeysAfterPreview() {
        val seen = mutableListOf<String>()
        val focus = FocusRequester()
        rule.setContent {
            Box(
                Modifier
                    .onKeyShortcut(Key.A) { seen += "outer A" }
                    .onKeyShortcut(Key.B) { seen += "outer B" }
                    .onKeyShortcut(Key.A, onPreview = true) { seen += "preview A"; consumeEvent = false }
            ) {
                Box(
                    Modifier
                        .onKeyShortcut(Key.A) { seen += "inner A"; consumeEvent = false }
                        .onKeyShortcut(Key.B) { seen += "inner B" }
                        .focusRequester(focus)
                        .focusable()
                        .testTag("inner")
                )
            }
        }
        // Focus on the inner box makes key events start there.
        rule.runOnIdle { focus.requestFocus() }
        rule.onNodeWithTag("inner").performKeyInput { pressKey(Key.A); pressKey(Key.B) }
        // A reaches preview, inner and outer handlers in that order; B stops at the inner one.
        assertEquals(listOf("preview A", "inner A", "outer A", "inner B"), seen)
    }

    @Test
    fun singleAndDoublePressesReachTheirOwnHandlers() {
        val seen = mutableListOf<String>()
        val scene = ImageComposeScene(100, 100) {
            Box(
                Modifier
                    .fillMaxSize()
                    .onMousePress { seen += "single" }
                    .onMousePress(ClickCount.DOUBLE) { seen += "double" }
                    .onMousePress(keyboardModifier = KeyboardModifierMatcher.command, clickCount = ClickCount.DOUBLE) {
                        seen += "ctrl double"
                    }
            )
        }
        // Sends one press and release at the box centre; the click count travels only in the AWT
        // MouseEvent given as nativeEvent.
        fun press(clickCount: Int, ctrl: Boolean = false) {
            val modifiers = InputEvent.BUTTON1_DOWN_MASK or (if (ctrl) InputEvent.CTRL_DOWN_MASK else 0)
            val native = MouseEvent(JPanel(), MouseEvent.MOUSE_PRESSED, 0, modifiers, 50, 50, clickCount, false, MouseEvent.BUTTON1)
            val keyboard = PointerKeyboardModifiers(isCtrlPressed = ctrl)
            scene.sendPointerEvent(PointerEventType.Press, Offset(50f, 50f), buttons = PointerButtons(isPrimaryPressed = true), keyboardModifiers = keyboard, nativeEvent = native)
            scene.sendPointerEvent(PointerEventType.Release, Offset(50f, 50f), buttons = PointerButtons(), keyboardModifiers = keyboard)
        }
        // Plain single press reaches the single handler only.
        press(1)
        // Plain double press reaches the double handler only, not the single one.
        press(2)
        // Ctrl single press matches no handler, since modifiers must match exactly and no Ctrl
        // single handler exists.
        press(1, ctrl = true)
        // Ctrl double press reaches only the handler that asks for command with a double click.
        press(2, ctrl = true)
        scene.close()
        assertEquals(listOf("single", "double", "ctrl double"), seen)
    }
}
