/*
 * Coordinates drag-to-reorder for a vertical list of rows whose bounds are kept in rowBounds by
 * row model index. Each row's dragToReorder modifier links pointer dragging to onDragStarted and
 * onDragStopped, and DraggedContent shows a floating copy of the dragged row at
 * draggedContentPosition. While a drag runs, dragTargetMarkerRowIndex works out the drop row from
 * that position, the measured size and the sorted target rows cached at drag start. The container
 * modifier draws a marker line at that row. onDragStopped resets all drag state, and
 * cancelDragging reaches it after running onDragCancelled.
 */
package compose.widgets

import androidx.compose.foundation.focusable
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.absoluteOffset
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.structuralEqualityPolicy
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize

import compose.input.onKeyShortcut

import kotlin.collections.binarySearch
import kotlin.math.abs
import kotlin.math.roundToInt

@Stable
class DragRowsToReorderHelper {
  /**
   * Keyed by row model index; onDragStarted builds drop targets from it and drawDragTargetMarker
   * places the marker line with it.
   */
  internal val rowBounds = mutableMapOf<Int, Rect>()

  fun rowModifier(rowIndex: Int): Modifier =
    // Called through its own type: the JVM class lacks the generic Function3 bridge.
    Modifier.composed { DragToReorderRowModifierFactory(rowIndex, this@DragRowsToReorderHelper)(this) }

  /**
   * -1 means no drag in progress; only onDragStarted sets a real index, after it has found the
   * dragged row.
   */
  internal var draggedRowIndex by mutableIntStateOf(-1)
    private set

  /**
   * Non-null only during a drag; being snapshot state, setting or clearing it recomposes
   * DraggedContent.
   */
  private var draggedContent by mutableStateOf<(@Composable () -> Unit)?>(null)
  internal var draggedContentPosition by mutableStateOf<Offset?>(null)
  internal var draggedContentSize by mutableStateOf<IntSize?>(null)

  /**
   * Plain field, not snapshot state: it is written together with draggedContentPosition, whose
   * changes make dragTargetMarkerRowIndex recompute.
   */
  private var sortedTargetRows: List<TargetRow>? = null
  /**
   * Cleared by onDragStopped, so it is only invoked for the drag it was set for.
   */
  internal var onDragCancelled: (() -> Unit)? = null

  internal var dragMarkerColor by mutableStateOf<Color?>(null)

  internal val isDragging: Boolean get() = draggedRowIndex >= 0
  internal val bringIntoViewRequester = BringIntoViewRequester()

  /**
   * Does nothing when no drag runs; the callback must run before onDragStopped, which nulls it.
   */
  fun cancelDragging() {
    if (!isDragging)
      return

    onDragCancelled?.invoke()
    onDragStopped()
  }

  /**
   * Stores the theme colour for the marker and draws it with a drawer remembered once per helper.
   */
  fun Modifier.dragToReorderContainer(): Modifier = composed {
    dragMarkerColor = MaterialTheme.colors.onSurface
    val draw = remember(this@DragRowsToReorderHelper) {
      DragToReorderContainerDrawer(this@DragRowsToReorderHelper)
    }
    drawWithContent(draw)
      .bringIntoViewRequester(bringIntoViewRequester)
  }

  fun Modifier.dragToReorder(
    draggableContent: @Composable () -> Unit,
    canMoveToRow: (rowModelIndex: Int) -> Boolean,
    onDrop: (fromRowIndex: Int, toRowIndex: Int) -> Unit,
    onDragCancelled: (() -> Unit)? = null
  ): Modifier = composed {
    val coroutineScope = rememberCoroutineScope()
    val dragState = rememberDraggableState(
      DragToReorderDragDeltaHandler(this@DragRowsToReorderHelper, coroutineScope)
    )
    // Shared by the start, stop and pointer-move handlers of this row, so all three see the same
    // grab offset.
    val relativeDraggedPointY = remember { mutableFloatStateOf(0f) }

    val bounds = remember { mutableStateOf<Rect?>(null) }
    val boundsListener = remember { DragToReorderDraggedRowBoundsListener(bounds) }

    // Rebuilt whenever a callback key changes, so passing a fresh lambda on each recomposition
    // recreates the handler.
    val onDragStarted = remember(
      this@DragRowsToReorderHelper,
      onDragCancelled,
      draggableContent,
      canMoveToRow,
    ) {
      DragToReorderDragStartedHandler(
        this@DragRowsToReorderHelper,
        onDragCancelled,
        bounds,
        draggableContent,
        canMoveToRow,
        relativeDraggedPointY
      )
    }

    val onDragStopped = remember(this@DragRowsToReorderHelper, onDrop) {
      DragToReorderDragStoppedHandler(this@DragRowsToReorderHelper, onDrop, relativeDraggedPointY)
    }

    onGloballyPositioned(boundsListener)
      .draggable(
        state = dragState,
        orientation = Orientation.Vertical,
        onDragStarted = onDragStarted,
        onDragStopped = onDragStopped
      )
      .onPointerEvent(
        PointerEventType.Move,
        PointerEventPass.Final,
        DragToReorderPointerMoveHandler(this@DragRowsToReorderHelper, dragState, relativeDraggedPointY)
      )
  }

  /**
   * rowBounds must not be empty, because maxBy throws on an empty map; returns early without
   * touching state when no target fits.
   */
  internal fun onDragStarted(
    draggableContent: @Composable () -> Unit,
    canMoveToRow: (rowModelIndex: Int) -> Boolean,
    draggedRowBounds: Rect
  ) {
    val maxRowModelIndexRow = rowBounds.maxBy { it.key }

    val sortedRows = rowBounds
      .mapNotNull { (rowModelIndex, bounds) ->
        if (canMoveToRow(rowModelIndex))
          TargetRow(rowModelIndex, bounds)
        else null
      }
      .sortedWith(DragToReorderTargetRowTopComparator())
      .let { targetRows ->
        if (canMoveToRow(maxRowModelIndexRow.key + 1)) {
          // Adds a zero-height target just past the highest index, along that row's bottom edge,
          // so a drop after the last row is possible: rows 0..4 with canMoveToRow(5) true add row
          // 5 at row 4's bottom.
          targetRows + TargetRow(
            maxRowModelIndexRow.key + 1,
            bounds = Rect(maxRowModelIndexRow.value.bottomLeft, maxRowModelIndexRow.value.bottomRight) // FIXME take height from rect
          )
        } else {
          targetRows
        }
      }

    if (sortedRows.isEmpty())
      return

    // A negative binarySearch result leaves the drag unstarted, so the helper stays idle.
    val draggedY = draggedRowBounds.center.y

    val draggedRow = sortedRows
      .binarySearch(comparison = DragToReorderRowContainingYComparison(draggedY))
      .let { if (it < 0) return else sortedRows.getOrNull(it) }
      ?: return

    draggedRowIndex = draggedRow.index
    this.draggedContent = draggableContent
    draggedContentPosition = draggedRowBounds.topLeft
    sortedTargetRows = sortedRows
  }

  internal fun onDragStopped() {
    draggedRowIndex = -1
    draggedContent = null
    draggedContentPosition = null
    draggedContentSize = null
    sortedTargetRows = null
    onDragCancelled = null
  }

  /**
   * Structural equality makes readers react only when the chosen index changes, not on each
   * pointer move.
   */
  internal val dragTargetMarkerRowIndex by derivedStateOf(structuralEqualityPolicy()) {
    val draggedContentY = draggedContentPosition?.y ?: return@derivedStateOf null
    // Needs both position and measured size; before DraggedContent has been laid out the size is
    // null and no marker shows.
    val draggedContentMiddle = draggedContentY + (draggedContentSize?.height ?: return@derivedStateOf null) / 2f

    val sortedRows = sortedTargetRows
    if (sortedRows.isNullOrEmpty())
      return@derivedStateOf null

    // The comparison never returns 0, so binarySearch always returns -(insertionPoint) - 1 and
    // this recovers the insertion point.
    val rowInsertPosition =
      -sortedRows.binarySearch(
        comparison = DragToReorderRowCenterComparison(draggedContentMiddle)
      ) - 1

    // if insert near first or last row, select them
    val rowBeforeDraggedElement = sortedRows.getOrNull(rowInsertPosition - 1)
    // Picks whichever neighbour edge is nearer the middle: y=100, height=40 gives middle 120;
    // previous bottom 110 (10 away) beats next top 140 (20 away). A tie goes to the following row.
    val rowAfterDraggedElement = sortedRows.getOrNull(rowInsertPosition)
    if (rowBeforeDraggedElement == null)
      // A missing previous row means insertion point 0, and the list is non-empty here, so index 0
      // exists.
      return@derivedStateOf rowAfterDraggedElement!!.index
    else if (rowAfterDraggedElement == null)
      // Past the end, the last target wins, which may be the zero-height row after the last one.
      return@derivedStateOf sortedRows.last().index
    else {
      val distanceToPreviousRow =
        abs(draggedContentMiddle - rowBeforeDraggedElement.bounds.bottom)
      val distanceToFollowingRow =
        abs(draggedContentMiddle - rowAfterDraggedElement.bounds.top)

      return@derivedStateOf if (distanceToPreviousRow < distanceToFollowingRow)
        rowBeforeDraggedElement.index
      else
        rowAfterDraggedElement.index
    }
  }

  /**
   * Draws nothing unless a drag is active; each layout stores the size that
   * dragTargetMarkerRowIndex needs.
   */
  @Composable
  fun DraggedContent() {
    val draggedContent = draggedContent
    if (draggedContent != null) {
      val draggedContentFocusRequester = remember { FocusRequester() }

      // Focusing the floating content lets it receive key events, so Escape can cancel the drag.
      LaunchedEffect(Unit, DragToReorderDraggedContentFocusEffect(draggedContentFocusRequester))

      Box(
        Modifier
          .onGloballyPositioned { draggedContentSize = it.size }
          .absoluteOffset {
            // Rounded to whole pixels; when the position is cleared the content sits at the
            // origin.
            draggedContentPosition
              ?.let { IntOffset(it.x.roundToInt(), it.y.roundToInt()) }
              ?: IntOffset.Zero
          }
          .focusRequester(draggedContentFocusRequester)
          .focusable()
          .onKeyShortcut(Key.Escape, onPreview = true) {
            cancelDragging()
          }
          .onPreviewKeyEvent(DragToReorderConsumeAllKeysHandler),
        contentAlignment = Alignment.TopStart
      ) {
        draggedContent()
      }
    }
  }

  /**
   * Draws a 3-pixel line across the container, skipped without a colour or a target row.
   */
  internal fun DrawScope.drawDragTargetMarker() {
    val color = dragMarkerColor ?: return
    val dragTargetMarkerRowIndex = dragTargetMarkerRowIndex ?: return

    val weight = 3f

    val bounds = rowBounds[dragTargetMarkerRowIndex]
    // The target past the last row has no bounds, so the line goes at the previous row's bottom,
    // raised half a stroke: bottom 200 gives y 198.5. Row 0's line is lowered half a stroke so it
    // stays inside the container: top 0 gives y 1.5.
    val y = if (bounds == null) {
      rowBounds[dragTargetMarkerRowIndex - 1]!!.bottom - weight / 2
    } else
      bounds.top + if (dragTargetMarkerRowIndex == 0) weight / 2 else 0f

    drawLine(
      color = color,
      start = Offset(0f, y),
      end = Offset(size.width, y),
      strokeWidth = weight,
    )
  }
}
