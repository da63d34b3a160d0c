package compose.widgets

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import compose.input.onKeyShortcut

/**
 * Selection of at most one index in [range]. Moves are clamped to the range; from no selection, next and first go to
 * the first index, previous and last to the last one. Each move returns whether the selection changed.
 */
open class RangeSingleItemSelectionModel(initialSelectedIndex: Int?, val range: IntRange) {
    /**
     * State-backed so readers recompose; subclasses may set it directly, skipping the range check.
     */
    var selectedIndex: Int? by mutableStateOf(initialSelectedIndex)
        protected set

    /**
     * Selects [index]; an index out of [range] selects nothing and returns false.
     */
    open fun selectIndex(index: Int): Boolean {
        // The current selection stays as it was.
        if (index !in range) return false
        selectedIndex = index
        return true
    }

    open fun clearSelection() {
        selectedIndex = null
    }

    /**
     * Example in 0..9: from 0 it stays at 0 and returns false; from none it goes to 9.
     */
    open fun selectPrevious(): Boolean = moveTo(selectedIndex?.minus(1) ?: range.last)

    open fun selectNext(): Boolean = moveTo(selectedIndex?.plus(1) ?: range.first)

    open fun selectFirst(): Boolean = moveTo(range.first)

    open fun selectLast(): Boolean = moveTo(range.last)

    open fun selectPreviousPage(itemsInPage: Int): Boolean = moveTo(selectedIndex?.minus(itemsInPage) ?: range.last)

    open fun selectNextPage(itemsInPage: Int): Boolean = moveTo(selectedIndex?.plus(itemsInPage) ?: range.first)

    /**
     * Clamps, then returns false when the target is already selected, so keys at an edge stay
     * unconsumed.
     */
    private fun moveTo(index: Int): Boolean {
        // coerceIn throws on an empty range, so this check comes first.
        if (range.isEmpty()) return false
        val target = index.coerceIn(range)
        return target != selectedIndex && selectIndex(target)
    }

    companion object {
        /**
         * Selects nothing and never moves.
         */
        val Empty = RangeSingleItemSelectionModel(null, IntRange.EMPTY)
    }
}

open class SingleItemListSelectionModel<T>(val items: List<T>, initialSelectedIndex: Int? = null) :
    RangeSingleItemSelectionModel(initialSelectedIndex, items.indices) {

    fun selectedItem(): T? = selectedIndex?.let { items[it] }

    /**
     * Selects the first occurrence of [item]; an item not in the list changes nothing.
     */
    fun selectItem(item: T) {
        // indexOf uses equals, so an equal but distinct item matches too.
        val index = items.indexOf(item)
        if (index >= 0) selectIndex(index)
    }
}

/**
 * A new model is made for each list unequal to the previous one.
 */
@Composable
fun <T> rememberSingleItemSelectionModel(items: List<T>, initialSelectedIndex: Int? = null) =
    remember(items) { SingleItemListSelectionModel(items, initialSelectedIndex) }

/**
 * Up/Down/Home/End move the selection; PageUp/PageDown too when [itemsInPage] is given. A key is consumed only when
 * it changed the selection.
 */
fun Modifier.moveSelectionWithKeys(
    selectionModel: RangeSingleItemSelectionModel,
    itemsInPage: (() -> Int)? = null,
    onPreview: Boolean = false,
): Modifier =
    onKeyShortcut(Key.DirectionUp, onPreview = onPreview) { consumeEvent = selectionModel.selectPrevious() }
        .onKeyShortcut(Key.DirectionDown, onPreview = onPreview) { consumeEvent = selectionModel.selectNext() }
        .onKeyShortcut(Key.MoveHome, onPreview = onPreview) { consumeEvent = selectionModel.selectFirst() }
        .onKeyShortcut(Key.MoveEnd, onPreview = onPreview) { consumeEvent = selectionModel.selectLast() }
        .then(itemsInPage?.let {
            // itemsInPage is called at each key press, so the current page size is used.
            Modifier
                .onKeyShortcut(Key.PageUp, onPreview = onPreview) { consumeEvent = selectionModel.selectPreviousPage(it()) }
                .onKeyShortcut(Key.PageDown, onPreview = onPreview) { consumeEvent = selectionModel.selectNextPage(it()) }
        } ?: Modifier)

/**
 * The number of items fully visible, at least 1.
 */
fun LazyListState.itemsInPage(): Int = with(layoutInfo) {
    // At least 1 so a page move still moves when one item fills the viewport.
    visibleItemsInfo.count { it.offset >= viewportStartOffset && it.offset + it.size <= viewportEndOffset }.coerceAtLeast(1)
}
