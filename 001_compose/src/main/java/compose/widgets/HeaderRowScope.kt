/*
 * Declares a receiver scope that gives header cells a default modifier, a per-column alignment, a
 * column-width modifier extension and a composable empty cell.
 */
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

interface HeaderRowScope {
    val defaultCellModifier: Modifier
    val defaultCellContentAlignment: (columnIndex: Int) -> Alignment
    fun Modifier.cellWidthModifier(columnIndex: Int): Modifier

    @Composable
    fun EmptyCell(columnIndex: Int)
}
