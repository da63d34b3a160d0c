/*
 * Lays out a column of rows whose cells take their widths from one shared list of column widths,
 * with an optional single-row selection. SimpleGrid builds a SimpleGridScope and runs the content
 * in it. Each row call wraps a Row and hands a RowScopeImpl to its content, whose cell calls wrap
 * a Box sized by the widths of the columns they span. A row compares its index with the model's
 * selectedIndex to pick its background and content colour, and a mouse press on it calls
 * selectIndex. SimpleGridHeaderRow sizes single-column cells by the same width rule, so a header
 * lines up with a grid of equal widths.
 */
package compose.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.LocalContentColor
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import compose.input.onMousePress
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.utils.markSelected

/**
 * Receiver of a SimpleGrid's content; in SimpleGrid, defaultRowModifier is the rowsModifier
 * argument, used by row when the caller passes no modifier.
 */
interface GridScope {
    val defaultRowModifier: Modifier

    /**
     * One row of cells; a click selects [rowIndex] in the grid's selection model.
     */
    @Composable
    fun row(rowIndex: Int, modifier: Modifier = defaultRowModifier, content: @Composable GridRowScope.() -> Unit)

    interface GridRowScope {
        /**
         * A cell spanning [colSpan] columns from [index]; its width is the sum of theirs, or the rest of the row
         * where one is unspecified.
         */
        @Composable
        fun cell(index: Int, colSpan: Int = 1, alignment: Alignment? = null, content: @Composable GridCellScope.() -> Unit)

        @Composable
        fun emptyCell(index: Int, colSpan: Int = 1)
    }

    /**
     * align reaches the enclosing cell Box's BoxScope, so cell content can be aligned within its
     * cell without holding that scope itself.
     */
    interface GridCellScope {
        fun align(modifier: Modifier, alignment: Alignment): Modifier
    }
}

/**
 * Emits [content] under its own key, keeping the caller's [GridScope].
 */
@Composable
inline fun GridScope.inRow(rowIndex: Int, content: @Composable () -> Unit) = key(rowIndex) { content() }

/**
 * A column of rows with cells of the given [columnWidths] (a [Dp.Unspecified] width takes the rest of the row).
 */
@Composable
fun SimpleGrid(
    columnWidths: List<Dp>,
    selectionModel: RangeSingleItemSelectionModel? = null,
    modifier: Modifier = Modifier,
    rowsModifier: Modifier = Modifier,
    cellModifier: Modifier = Modifier,
    columnAlignments: (Int) -> Alignment = { Alignment.CenterStart },
    content: @Composable GridScope.() -> Unit
) {
    // Read during composition, so the grid follows the theme's secondary colour; rows paint it
    // behind the selected row.
    val selectedBackground = MaterialTheme.colors.secondary
    // A new scope is built on each composition of SimpleGrid; it keeps no state of its own, since
    // the selection lives in the model.
    val scope = SimpleGridScope(columnWidths, selectionModel, rowsModifier, cellModifier, columnAlignments, selectedBackground)
    Column(modifier) {
        scope.content()
    }
}

private class SimpleGridScope(
    private val columnWidths: List<Dp>,
    private val selectionModel: RangeSingleItemSelectionModel?,
    override val defaultRowModifier: Modifier,
    private val cellModifier: Modifier,
    private val columnAlignments: (Int) -> Alignment,
    private val selectedBackground: Color,
) : GridScope {
    @Composable
    override fun row(rowIndex: Int, modifier: Modifier, content: @Composable GridScope.GridRowScope.() -> Unit) {
        val model = selectionModel
        // Reading selectedIndex, which is snapshot state, makes this row recompose when the
        // selection moves onto it or away from it.
        val isSelected = model != null && model.selectedIndex == rowIndex
        // A selected row switches the content colour to the one contrasting with the selected
        // background, so its text stays readable; other rows keep the inherited colour.
        CompositionLocalProvider(
            LocalContentColor provides if (isSelected) contentColorFor(selectedBackground) else LocalContentColor.current
        ) {
            // height(IntrinsicSize.Min) gives the row the height of its tallest cell, and each
            // cell's fillMaxHeight then stretches it to that height, so cell backgrounds line up;
            // the caller's modifier is applied last.
            Row(
                Modifier
                    .height(IntrinsicSize.Min)
                    .markSelected { isSelected }
                    .bringIntoViewWhenSelectedWithMargins()
                    .background(if (isSelected) selectedBackground else Color.Unspecified)
                    .then(if (model == null) Modifier else Modifier.onMousePress { model.selectIndex(rowIndex) })
                    .then(modifier)
            ) {
                RowScopeImpl(this).content()
            }
        }
    }

    private inner class RowScopeImpl(private val rowScope: RowScope) : GridScope.GridRowScope {
        private fun widthModifier(index: Int, colSpan: Int): Modifier {
            // subList throws when index + colSpan passes the number of widths. Example: widths
            // [40dp, 60dp, Unspecified] give cell(0, 2) a width of 100dp, while cell(1, 2) spans
            // the unspecified column and gets weight 1f.
            val widths = columnWidths.subList(index, index + colSpan)
            // weight is only available in RowScope, hence the stored rowScope; several weighted
            // cells in one row share the remaining width equally.
            return if (Dp.Unspecified in widths) with(rowScope) { Modifier.weight(1f) }
            else Modifier.width(widths.fold(Dp(0f)) { sum, width -> sum + width })
        }

        @Composable
        override fun cell(index: Int, colSpan: Int, alignment: Alignment?, content: @Composable GridScope.GridCellScope.() -> Unit) {
            Box(
                widthModifier(index, colSpan).fillMaxHeight().then(cellModifier),
                contentAlignment = alignment ?: columnAlignments(index)
            ) {
                CellScopeImpl(this).content()
            }
        }

        @Composable
        override fun emptyCell(index: Int, colSpan: Int) {
            // Same width as a cell, but without fillMaxHeight or cellModifier, so whatever
            // cellModifier draws is absent here.
            Box(widthModifier(index, colSpan))
        }
    }

    private class CellScopeImpl(private val boxScope: BoxScope) : GridScope.GridCellScope {
        override fun align(modifier: Modifier, alignment: Alignment) = with(boxScope) { modifier.align(alignment) }
    }
}

/**
 * A header row whose cells line up with a [SimpleGrid] of the same [columnWidths].
 */
@Composable
fun SimpleGridHeaderRow(
    modifier: Modifier = Modifier,
    columnWidths: List<Dp>,
    cellModifier: Modifier = Modifier,
    columnAlignments: (Int) -> Alignment = { Alignment.CenterStart },
    content: @Composable HeaderRowScope.() -> Unit
) {
    Row(modifier) {
        val rowScope = this
        // The anonymous scope captures rowScope because weight needs the Row's scope; unlike grid
        // cells, each header cell covers exactly one column.
        object : HeaderRowScope {
            override val defaultCellModifier = cellModifier
            override val defaultCellContentAlignment = columnAlignments

            override fun Modifier.cellWidthModifier(columnIndex: Int): Modifier {
                val columnWidth = columnWidths[columnIndex]
                return if (columnWidth == Dp.Unspecified) with(rowScope) { weight(1f) } else width(columnWidth)
            }

            @Composable
            override fun EmptyCell(columnIndex: Int) {
                Box(Modifier.cellWidthModifier(columnIndex))
            }
        }.content()
    }
}

@Composable
fun HeaderRowScope.cell(columnIndex: Int, content: @Composable () -> Unit) {
    // Width comes before defaultCellModifier, so padding in that modifier falls inside the column
    // width: width 100dp followed by 4dp padding leaves 92dp for content.
    Box(Modifier.cellWidthModifier(columnIndex).then(defaultCellModifier), contentAlignment = defaultCellContentAlignment(columnIndex)) {
        content()
    }
}

@Composable
fun HeaderRowScope.TextCell(columnIndex: Int, text: String) = cell(columnIndex) {
    // One ellipsized line, so a long header is cut at its column width instead of wrapping to more
    // lines.
    Text(text, maxLines = 1, overflow = TextOverflow.Ellipsis)
}
