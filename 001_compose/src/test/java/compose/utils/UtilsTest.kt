/*
 * Tests three compose.utils helpers: a KeyShortcutsManager shortcut registered from composition,
 * hover highlighting checked on captured pixels, and a tooltip's delayed show and hide driven by a
 * manually advanced test clock.
 */
@file:OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.test.ExperimentalTestApi::class)

package compose.utils

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.unit.dp
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test

class UtilsTest {
    @get:Rule
    val rule = createComposeRule()

    @Test
    fun registeredShortcutFiresOnlyForItsModifiers() {
        val manager = KeyShortcutsManager()
        var saved = 0
        // register is called inside setContent, so the shortcut exists only once composition has
        // run; runOnIdle waits for that.
        rule.setContent { manager.register(KeyShortcut(Key.S, KeyboardModifierMatcher.command)) { saved++ } }
        rule.runOnIdle {
            // The extra Shift makes the shortcut miss: false is returned and the action does not
            // run.
            assertFalse(manager.processKeyEvent(KeyEvent(Key.S, KeyEventType.KeyDown, isCtrlPressed = true, isShiftPressed = true)))
            assertTrue(manager.processKeyEvent(KeyEvent(Key.S, KeyEventType.KeyDown, isCtrlPressed = true)))
        }
        // Only the exactly matching Ctrl+S event ran the action.
        assertEquals(1, saved)
    }

    @Test
    fun hoveredElementIsHighlighted() {
        rule.setContent {
            // Red at alpha 1 fully covers the white background, so the hovered pixel must read
            // exactly red.
            Box(Modifier.size(20.dp).background(Color.White).highlightOnHover(color = Color.Red, alpha = 1f).testTag("box"))
        }
        // Samples one pixel inside the box from a fresh capture on each call.
        fun centre() = rule.onNodeWithTag("box").captureToImage().toPixelMap()[10, 10]
        assertEquals(Color.White, centre())
        rule.onNodeWithTag("box").performMouseInput { moveTo(center) }
        assertEquals(Color.Red, centre())
    }

    @Test
    fun tooltipShowsAfterItsDelayAndHidesOnExit() {
        rule.setContent {
            TooltipHost {
                Box(Modifier.padding(50.dp).size(40.dp).testTag("guest").tooltip("Tip", delayMillis = 300))
            }
        }
        // With autoAdvance off, time moves only through advanceTimeBy, so the tooltip can be
        // checked before and after its 300 ms delay.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithTag("guest").performMouseInput { moveTo(center) }
        rule.mainClock.advanceTimeBy(100)
        // 100 ms is still below the delay.
        rule.onNodeWithText("Tip").assertDoesNotExist()
        rule.mainClock.advanceTimeBy(400)
        // 500 ms in total is past the delay.
        rule.onNodeWithText("Tip").assertExists()
        // The tagged node is the 40dp box inside the padding, so -30,-30 relative to it lies
        // outside it.
        rule.onNodeWithTag("guest").performMouseInput { moveTo(Offset(-30f, -30f)) }
        rule.mainClock.advanceTimeBy(100)
        // The tooltip stays 100 ms after the pointer leaves, so hiding is not immediate.
        rule.onNodeWithText("Tip").assertExists()
        // With autoAdvance back on, the test clock runs until idle, after which the tooltip is
        // gone.
        rule.mainClock.autoAdvance = true
        rule.onNodeWithText("Tip").assertDoesNotExist()
    }
}
