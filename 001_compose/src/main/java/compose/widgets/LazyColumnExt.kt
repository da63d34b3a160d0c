/*
 * Wraps LazyColumn so that items declared through item and items get consecutive indices, starting
 * at 0 on each run of the content block. Each such item is wrapped in SelectableItem, which paints
 * it selected when its index equals the model's selectedIndex. When a model is given, a press on
 * an item selects that item. A LaunchedEffect keyed on the selected index scrolls that item fully
 * into view. Sticky headers pass through unchanged, with no index and no selection.
 */
package compose.widgets

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import compose.input.onMousePress
import compose.utils.SelectableBox

/**
 * A [LazyColumn] whose items, numbered in the order they are declared, are selected by [selectionModel] with a click;
 * the selected item gets [selectedItemBackground] and is scrolled into view when it is not fully visible.
 */
@Composable
fun LazyColumnExt(
    modifier: Modifier = Modifier,
    state: LazyListState = rememberLazyListState(),
    selectionModel: RangeSingleItemSelectionModel? = null,
    selectedItemBackground: Color = MaterialTheme.colors.secondary,
    content: LazyListScope.() -> Unit
) {
    // Read during composition, so a new selection restarts the effect below.
    val selectedIndex = selectionModel?.selectedIndex
    // Selecting the same index again does not scroll, since the key is unchanged.
    LaunchedEffect(state, selectedIndex) {
        if (selectedIndex != null) state.scrollToVisible(selectedIndex)
    }
    // Picks the theme's content color that pairs with the selected background.
    val selectedContentColor = contentColorFor(selectedItemBackground)
    LazyColumn(modifier, state) {
        // A new scope is made on each run, so the index counter restarts at 0.
        SelectableItemsScope(this, selectionModel, selectedItemBackground, selectedContentColor).content()
    }
}

private suspend fun LazyListState.scrollToVisible(index: Int) {
    // Only visible items are searched; an item outside them counts as not visible.
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.index == index }
    when {
        // An item that is off-screen or starts above the viewport is scrolled to the top with
        // scrollToItem.
        item == null || item.offset < info.viewportStartOffset -> scrollToItem(index)
        // An item that sticks out below is scrolled by the overflow alone; with the viewport
        // ending at 500, offset 460 and size 80, it scrolls by 40.
        item.offset + item.size > info.viewportEndOffset -> scrollBy((item.offset + item.size - info.viewportEndOffset).toFloat())
    }
}

private class SelectableItemsScope(
    private val scope: LazyListScope,
    private val selectionModel: RangeSingleItemSelectionModel?,
    private val selectedBackground: Color,
    private val selectedContentColor: Color,
) : LazyListScope {
    /**
     * Counts across all calls: item, then items(3), then item give indices 0, 1 to 3, and 4.
     */
    private var itemCount = 0

    override fun item(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        // Taken before the increment, so the first item gets 0.
        val index = itemCount++
        val model = selectionModel
        val background = selectedBackground
        val contentColor = selectedContentColor
        scope.item(key, contentType) { SelectableItem(index, model, background, contentColor) { content() } }
    }

    override fun items(
        count: Int,
        key: ((index: Int) -> Any)?,
        contentType: (index: Int) -> Any?,
        itemContent: @Composable LazyItemScope.(index: Int) -> Unit
    ) {
        // The first index of this batch; item i of the batch gets firstIndex + i.
        val firstIndex = itemCount
        itemCount += count
        val model = selectionModel
        val background = selectedBackground
        val contentColor = selectedContentColor
        scope.items(count, key, contentType) { i -> SelectableItem(firstIndex + i, model, background, contentColor) { itemContent(i) } }
    }

    /**
     * Headers take no index and get no selection or click handling.
     */
    override fun stickyHeader(key: Any?, contentType: Any?, content: @Composable LazyItemScope.() -> Unit) {
        scope.stickyHeader(key, contentType, content)
    }
}

@Composable
private fun SelectableItem(
    index: Int,
    model: RangeSingleItemSelectionModel?,
    selectedBackground: Color,
    selectedContentColor: Color,
    content: @Composable () -> Unit
) {
    // With no model, nothing is ever selected and no press handler is added.
    SelectableBox(
        index == model?.selectedIndex,
        selectedBackground,
        selectedContentColor,
        Modifier.fillMaxWidth().then(if (model == null) Modifier else Modifier.onMousePress { model.selectIndex(index) })
    ) {
        content()
    }
}
