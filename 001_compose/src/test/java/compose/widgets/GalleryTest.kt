/*
 * Drives WidgetsGallery, and some widgets on their own, through the compose test rule. Pages are
 * opened by clicking their name in the page list, nodes are found by text or content description,
 * keys go to the focused node, and selection is read from the colour of a captured node's top-left
 * pixel. Double clicks are sent straight to the desktop scene with AWT events that carry the click
 * count. Every assertion checks only what is shown or how it is coloured.
 */
@file:OptIn(androidx.compose.ui.InternalComposeUiApi::class, androidx.compose.ui.test.ExperimentalTestApi::class, androidx.compose.ui.test.InternalTestApi::class, androidx.compose.material.ExperimentalMaterialApi::class)

package compose.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerButtons
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.DesktopComposeTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.unit.dp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import javax.swing.JPanel

/**
 * The gallery's jobs, page by page, through the gallery itself.
 */
class GalleryTest {
    @get:Rule
    val rule = createComposeRule()

    /**
     * setContent comes first, so each test can open one page this way.
     */
    private fun open(page: String) {
        rule.setContent { WidgetsGallery() }
        press(page)
    }

    /**
     * Matches text or content description, so elements labelled only by a description are found by
     * the same name.
     */
    private fun nodes(text: String) = rule.onAllNodes(hasText(text) or hasContentDescription(text))

    private fun press(text: String, index: Int = 0) {
        nodes(text)[index].performMouseInput { click(center) }
    }

    /**
     * Sends to whichever node is focused at that moment; the lookup fails if no node, or more than
     * one, is focused.
     */
    private fun keys(vararg keys: Long) = rule.onNode(isFocused()).performKeyInput { keys.forEach { pressKey(Key(it)) } }

    private fun shown(text: String) = nodes(text).fetchSemanticsNodes().isNotEmpty()

    /** Whether the text stands on the selection background (Material's secondary colour, red-less unlike white). */
    private fun selected(text: String, index: Int = 0) = nodes(text)[index].captureToImage().toPixelMap()[0, 0].red < 0.5f

    /** A double click as AWT reports it, with its click count. */
    private fun doubleClick(text: String) {
        // The centre of the node's bounds in the root, where both press events are sent.
        val position = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.center
        // The cast reaches the desktop scene so pointer events can carry an AWT native event.
        val scene = (rule as DesktopComposeTestRule).scene
        rule.runOnUiThread {
            // Two press and release pairs with click counts 1 then 2, as AWT reports a double
            // click.
            for (count in 1..2) {
                val native = MouseEvent(JPanel(), MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK, 0, 0, count, false, 1)
                scene.sendPointerEvent(PointerEventType.Press, position, buttons = PointerButtons(isPrimaryPressed = true), nativeEvent = native)
                scene.sendPointerEvent(PointerEventType.Release, position, buttons = PointerButtons())
            }
        }
        // Lets recomposition after the double click settle before the next step.
        rule.waitForIdle()
    }

    @Test
    fun pageListSelectsByClickAndKeys() {
        open("Grid")
        assertTrue(shown("Jeff Bezos"))
        // Down moves the page list to the next page, whose content shows "Collapsed".
        keys(Key.DirectionDown.keyCode)
        assertTrue(shown("Collapsed"))
        keys(Key.MoveEnd.keyCode)
        assertTrue(selected("Function Graph"))
        keys(Key.PageUp.keyCode)
        assertTrue(selected("Dropdown box"))
        // PageDown, then Home to the first page, then Up, which changes nothing at the first index
        // because moves are clamped; the first page is where PageUp had landed.
        keys(Key.PageDown.keyCode, Key.MoveHome.keyCode, Key.DirectionUp.keyCode)
        assertTrue(selected("Dropdown box"))
    }

    @Test
    fun dropdownListsItemsAndClosesOnPick() {
        open("Dropdown box")
        press("Item 1")
        assertTrue(shown("Item 10"))
        // Picking an item closes the list, so the tenth item is no longer shown.
        press("Item 3")
        assertFalse(shown("Item 10"))
    }

    @Test
    fun dropdownMenusFollowChangedItems() {
        // Items live in snapshot state so both fields recompose with each new list, including
        // while a menu is open.
        var items by mutableStateOf(listOf("a", "b"))
        val picked = mutableListOf<String>()
        val onItemSelected: (Int, String) -> Unit = { _, item -> picked += item }
        rule.setContent {
            Column {
                DropdownField(items, 0, onItemSelected)
                ExposedDropdownField(items, 0, onItemSelected, selectedItemContent = { text, _ -> Text("exposed $text") })
            }
        }
        press("a")
        assertTrue(shown("b"))
        items = listOf("c", "d")
        // The open menu must already offer the new list, so "d" is picked from it.
        press("d")
        press("exposed c")
        assertTrue(shown("d"))
        items = listOf("e", "f")
        press("f")
        // Only the two picks from menus showing the current items are recorded: "d" from the first
        // field, "f" from the exposed one.
        assertEquals(listOf("d", "f"), picked)
    }

    @Test
    fun tabbedBoxTakesNoBorder() {
        rule.setContent {
            // A border of null must still show the page content.
            TabbedBox(0, {}, buttonsShape = RoundedCornerShape(4.dp), border = null) { page({ Text("Tab") }) { Text("Page") } }
        }
        assertTrue(shown("Page"))
    }

    @Test
    fun editableTextCommitsOnEnterAndCancelsOnEscape() {
        open("Editable Text")
        // A double click starts editing; text typed then is committed by Enter.
        doubleClick("Hello, World")
        rule.onNode(isFocused()).performTextInput("!")
        keys(Key.Enter.keyCode)
        doubleClick("Hello, World!")
        rule.onNode(isFocused()).performTextInput("?")
        // Escape drops the second edit, leaving the committed text shown.
        keys(Key.Escape.keyCode)
        assertTrue(shown("Hello, World!"))
    }

    @Test
    fun gridSelectsRowsByClickAndKeys() {
        open("Grid")
        press("Elon Musk")
        // A click selects the row it lands on.
        assertTrue(selected("Elon Musk"))
        keys(Key.DirectionDown.keyCode)
        assertTrue(selected("Bernard Arnault"))
        keys(Key.MoveEnd.keyCode)
        assertTrue(selected("Mukesh Ambani"))
        // Home goes to the first row and Up from there changes nothing, so the first row stays
        // selected.
        keys(Key.MoveHome.keyCode, Key.DirectionUp.keyCode)
        assertTrue(selected("Jeff Bezos"))
    }

    @Test
    fun treeListExpandsCollapsesAndMovesToParent() {
        open("TreeList")
        press("Collapsed")
        // Clicking the collapsed node shows its children.
        assertTrue(shown("13"))
        press("2")
        // Right expands the selected node.
        keys(Key.DirectionRight.keyCode)
        assertTrue(shown("23"))
        // Down, Right to expand, then Down again lands on the first child of the newly expanded
        // node.
        keys(Key.DirectionDown.keyCode, Key.DirectionRight.keyCode, Key.DirectionDown.keyCode)
        assertTrue(selected("211"))
        // Left on a child moves the selection to its parent.
        keys(Key.DirectionLeft.keyCode)
        assertTrue(selected("21"))
        // Left on the expanded parent collapses it, hiding its child.
        keys(Key.DirectionLeft.keyCode)
        assertFalse(shown("211"))
        // Up then Left collapses the node whose children were opened earlier.
        keys(Key.DirectionUp.keyCode, Key.DirectionLeft.keyCode)
        assertFalse(shown("23"))
    }

    @Test
    fun autoSuggestListsFillsAndDismisses() {
        open("AutoSuggestTextField")
        val field = rule.onNode(hasSetTextAction())
        field.performMouseInput { click(center) }
        // Focusing the empty field lists no suggestions.
        assertFalse(shown("apple"))
        field.performTextInput("ap")
        // Only entries matching the typed text are listed.
        assertTrue(shown("apple") && shown("apricot") && !shown("avocado"))
        // Down then Enter picks the second entry, filling the field and closing the list.
        keys(Key.DirectionDown.keyCode, Key.Enter.keyCode)
        assertTrue(shown("apricot") && !shown("apple"))
        field.performTextReplacement("pe")
        press("pear")
        assertTrue(shown("pear") && !shown("peach"))
        field.performTextReplacement("p")
        assertTrue(shown("plum"))
        // A click at 600,500 in the root, away from the field, dismisses the list.
        rule.onAllNodes(isRoot())[0].performMouseInput { click(Offset(600f, 500f)) }
        assertFalse(shown("plum"))
    }

    @Test
    fun tooltipsSegmentsAndTabs() {
        open("EasyTooltips")
        rule.onNodeWithText("Hover here").performMouseInput { moveTo(center) }
        assertTrue(shown("Tooltip"))
        press("SegmentedButtons")
        press("First")
        press("Third", 2)
        // Several nodes share these texts on the page, so index picks each one; all three must end
        // on the selection colour.
        assertTrue(selected("First") && selected("Second", 1) && selected("Third", 2))
        press("TabbedBox")
        press("Tab 3")
        assertTrue(shown("Page 3") && !shown("Page 1"))
    }

    @Test
    fun graphShowsHoverLine() {
        rule.setContent { WidgetsGallery() }
        // Reads the whole pixel row at y = 400 of the window.
        fun image() = rule.onRoot().captureToImage().toPixelMap().let { map -> (0 until map.width).map { map[it, 400] } }
        val plain = image()
        rule.onRoot().performMouseInput { moveTo(Offset(600f, 300f)) }
        // Hovering over the graph must change that row, where the hover line is drawn.
        assertTrue(image() != plain)
    }

    @Test
    fun graphLineIsSampledOnlyInItsRange() {
        val sampledX = mutableListOf<Double>()
        rule.setContent {
            // The graph spans 0..10 on x, but its single line is sampled only over 5..10.
            FunctionLineGraph(Modifier.size(300.dp, 200.dp), 0.0..10.0, 0.0..10.0,
                lines = listOf(GraphLine("line", { sampledX += it; it }, samplingRange = 5.0..10.0)))
        }
        rule.onRoot().captureToImage()
        // The 4.99 bound leaves room for rounding at the start of the sampling range.
        assertTrue(sampledX.isNotEmpty() && sampledX.min() > 4.99)
    }
}
