/*
 * Checks two widget helpers on fixed inputs: a list selection model's clamping and paging, and a
 * drag-to-reorder helper that picks a drop marker row from the dragged content's position and
 * reports the move when the drag stops.
 */
package compose.widgets

import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test
    fun selectionIsClampedAndPaged() {
        val model = SingleItemListSelectionModel(listOf("a", "b", "c", "d", "e"))
        // With nothing selected, stepping back lands on the last item, and stepping forward from
        // there fails.
        assertTrue(model.selectPrevious())
        assertEquals("e", model.selectedItem())
        assertFalse(model.selectNext())
        // Paging back by 3 from index 4 gives 1, then clamps to 0; paging forward by 10 clamps to
        // 4.
        assertTrue(model.selectPreviousPage(3))
        assertEquals(1, model.selectedIndex)
        assertTrue(model.selectPreviousPage(3))
        assertEquals(0, model.selectedIndex)
        assertTrue(model.selectNextPage(10))
        assertEquals(4, model.selectedIndex)
        assertFalse(model.selectIndex(5))
        model.clearSelection()
        assertTrue(model.selectNext())
        assertEquals(0, model.selectedIndex)
        assertFalse(RangeSingleItemSelectionModel.Empty.selectFirst())
        assertNull(RangeSingleItemSelectionModel.Empty.selectedIndex)
    }

    @Test
    fun dropGoesToTheRowNearestTheDraggedContent() {
        val helper = DragRowsToReorderHelper()
        // Four rows, 20 high, stacked from y = 0; the second lambda rejects row 2.
        for (row in 0..3) helper.rowBounds[row] = Rect(0f, row * 20f, 100f, row * 20f + 20f)
        helper.onDragStarted({}, { it != 2 }, helper.rowBounds[1]!!)
        helper.draggedContentSize = IntSize(100, 20)
        fun markerAt(top: Float): Int? {
            helper.draggedContentPosition = Offset(0f, top)
            return helper.dragTargetMarkerRowIndex
        }
        assertEquals(0, markerAt(-10f))
        assertEquals(1, markerAt(38f))
        assertEquals(3, markerAt(45f))
        // A top of 200 is past every row, giving 4, one past the last index.
        assertEquals(4, markerAt(200f))
        var drop: Pair<Int, Int>? = null
        runBlocking {
            // The last position set was top 200, so the handler reports row 1 moving to 4.
            DragToReorderDragStoppedHandler(helper, { from, to -> drop = from to to }, mutableFloatStateOf(0f))(this, 0f)
        }
        assertEquals(1 to 4, drop)
        assertFalse(helper.isDragging)
    }
}
