/*
 * Supports reordering rows by dragging. It provides accessors for the dragged row's bounds and
 * pointer offset, and records of row index with bounds. Two comparisons drive a binary search over
 * rows sorted by top: one finds the row spanning a y, the other finds an insertion point. Two
 * callbacks keep the helper's rowBounds map keyed by row index. Layout writes a row's entry and
 * disposal removes it.
 */
package compose.widgets

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInParent

internal object DragToReorderSupport {
    fun readBounds(state: MutableState<Rect?>): Rect? = state.value

    fun setBounds(state: MutableState<Rect?>, bounds: Rect) {
        state.value = bounds
    }

    fun readRelativeDraggedPointY(state: MutableFloatState): Float = state.floatValue

    fun setRelativeDraggedPointY(state: MutableFloatState, value: Float) {
        state.floatValue = value
    }
}

internal data class TargetRow(val index: Int, val bounds: Rect)

internal class DragToReorderTargetRowTopComparator : Comparator<TargetRow> {
    /**
     * Sorts rows top to bottom; this order is required by the binary searches below.
     */
    override fun compare(a: TargetRow, b: TargetRow) = a.bounds.top.compareTo(b.bounds.top)
}

/**
 * Compares a row with the point [y] for a binary search: 0 when the row spans it.
 */
internal class DragToReorderRowContainingYComparison(private val y: Float) : (TargetRow) -> Int {
    override fun invoke(row: TargetRow) = when {
        // For a row from 10 to 30: y = 5 gives 1, y = 40 gives -1, and y = 10 or 30 gives 0, since
        // both edges count as inside.
        y < row.bounds.top -> 1
        y > row.bounds.bottom -> -1
        else -> 0
    }
}

/**
 * Compares a row with the point [y] by its centre, never 0, so the binary search always gives an insertion point.
 */
internal class DragToReorderRowCenterComparison(private val y: Float) : (TargetRow) -> Int {
    /**
     * With centres 20 and 40 and y = 25, the search returns -2, meaning insertion point 1.
     */
    override fun invoke(row: TargetRow) = if (row.bounds.center.y < y) -1 else 1
}

internal class DragToReorderRowBoundsDisposeEffect(
    private val helper: DragRowsToReorderHelper,
    private val rowIndex: Int,
) : (DisposableEffectScope) -> DisposableEffectResult {
    /**
     * Removing the entry on dispose means a row that leaves composition leaves no stale bounds
     * behind.
     */
    override fun invoke(scope: DisposableEffectScope) = scope.onDispose { helper.rowBounds.remove(rowIndex) }
}

internal class DragToReorderRowBoundsListener(
    private val helper: DragRowsToReorderHelper,
    private val rowIndex: Int,
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Bounds are relative to the row's parent layout and are rewritten on every layout pass.
        helper.rowBounds[rowIndex] = coordinates.boundsInParent()
    }
}
