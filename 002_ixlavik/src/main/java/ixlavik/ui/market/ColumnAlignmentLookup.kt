/*
 * Looks up a column's Alignment by index after casting the untyped holder to a list.
 */
package ixlavik.ui.market

import androidx.compose.ui.Alignment

private class ColumnAlignmentLookup(
    private val alignments: Any?
) : (Int) -> Alignment {
    override fun invoke(index: Int): Alignment = (alignments as List<*>)[index] as Alignment
}
