package ixlavik.ui.market

import androidx.compose.ui.Alignment

/**
 * Indexes the bound list; an out-of-range index or non-Alignment element throws.
 */
private class ListGetAlignment(
    private val boundReceiver: Any?
) : (Int) -> Alignment {
    override fun invoke(index: Int): Alignment = (boundReceiver as List<*>)[index] as Alignment
}
