package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.ContentAlpha
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.widgets.AutoSuggestTextField
import compose.widgets.GridScope
import compose.widgets.RangeSingleItemSelectionModel
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.fitting.EveItem
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.market.MiniMarketTree
import ixlavik.ui.widgets.MenuButton
import compose.utils.tooltip

/**
 * The grid row index of the slot row being composed; provided by [inRow].
 */
val LocalSlotRowIndex = compositionLocalOf { -1 }

/**
 * Emits [content], the content of grid row [rowIndex], under its own key, keeping the caller's [GridScope].
 */
@Composable
inline fun GridScope.inRow(rowIndex: Int, crossinline content: @Composable () -> Unit) = key(rowIndex) {
    // Keying on rowIndex ties each row's remembered state to its index rather than to its position
    // in the composition.
    CompositionLocalProvider(LocalSlotRowIndex provides rowIndex) { content() }
}

/**
 * The selection of the fit editor's rows; only slot rows can be selected, not section titles.
 */
class SlotSelectionModel : RangeSingleItemSelectionModel(null, 0..Int.MAX_VALUE) {

    /**
     * The indices of the rows that can be selected, in order; set by the fit editor.
     */
    internal var selectableRows: List<Int> = emptyList()

    /**
     * Indices outside selectableRows are refused, so section titles are never selected.
     */
    override fun selectIndex(index: Int): Boolean = (index in selectableRows) && super.selectIndex(index)

    /**
     * With nothing selected, Int.MAX_VALUE makes this pick the last selectable row. With rows [1,
     * 2, 4] and row 4 selected, it moves to 2.
     */
    override fun selectPrevious(): Boolean = moveTo(selectableRows.lastOrNull { it < (selectedIndex ?: Int.MAX_VALUE) })

    /**
     * With nothing selected, -1 makes this pick the first selectable row.
     */
    override fun selectNext(): Boolean = moveTo(selectableRows.firstOrNull { it > (selectedIndex ?: -1) })

    override fun selectFirst(): Boolean = moveTo(selectableRows.firstOrNull())

    override fun selectLast(): Boolean = moveTo(selectableRows.lastOrNull())

    /**
     * Returns false when there is no row in that direction or the target is already selected, so
     * callers can tell that nothing moved.
     */
    private fun moveTo(index: Int?): Boolean = (index != null) && (index != selectedIndex) && selectIndex(index)
}

/**
 * The title of a section, alone in its row; with space above it unless it is the first section.
 */
@Composable
fun GridScope.SectionTitleRow(firstRowIndex: Int, isFirstSection: Boolean, title: AnnotatedString) {
    row(firstRowIndex) {
        cell(0, colSpan = 7) {
            Text(
                text = title,
                style = IxlavikTheme.textStyles.mediumHeading,
                modifier = Modifier.padding(
                    top = if (isFirstSection) IxlavikTheme.spacing.xxxsmall else IxlavikTheme.spacing.medium,
                    bottom = IxlavikTheme.spacing.xxxsmall
                )
            )
        }
    }
}

@Composable
fun GridScope.GridRowScope.TypeIconCell(item: EveItem<*>) {
    cell(1) {
        // At 80% of the row height, the icon fits inside the row with a margin.
        Icons.EveItemType(item.type, Modifier.size(IxlavikTheme.sizes.fitEditorSlotRowHeight * 0.8f))
    }
}

/**
 * The text on one line, with its tooltip; nothing if null.
 */
@Composable
fun TextAndTooltipCell(value: TextAndTooltip?) {
    // A null value leaves the cell empty.
    if (value == null)
        return
    Text(
        text = value.text,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
        modifier = Modifier.tooltip(content = value.tooltip)
    )
}

@Composable
fun DefaultSuggestedEveItemTypeIcon(itemType: EveItemType) {
    Icons.EveItemType(itemType, Modifier.size(IxlavikTheme.sizes.fitEditorSlotRowHeight * 0.8f))
}

/**
 * The editor of a slot row: a text field with suggestions from [autoSuggest], spanning the row. Choosing a suggestion
 * (Enter or click) calls [onItemSelected]; Esc or losing the focus calls [onEditingCancelled].
 */
@Composable
fun <T : EveItemType> GridScope.GridRowScope.ItemSelectorRow(
    onItemSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    itemText: (T) -> String = { it.name },
    suggestedItemContent: (@Composable (T) -> Unit)? = null,
    placeholder: String,
    marketGroup: MarketGroup? = null,
    itemFilter: ((EveItemType) -> Boolean)? = null,
    autoFocus: Boolean = true,
) {
    SelectorRow(onItemSelected, onEditingCancelled, autoSuggest, itemText, placeholder, suggestedItemContent) {
        if (marketGroup != null) {
            // The market button cannot take focus. Focus moving to it would fire the text field's
            // focus-loss handler and cancel the edit.
            MenuButton(Modifier.testTag("item-selector-market").focusProperties { canFocus = false }, buttonContents = { Icons.Market("Market") }) { onCloseMenu ->
                @Suppress("UNCHECKED_CAST")
                MiniMarketTree(marketGroup, itemFilter, onItemPressed = { onCloseMenu(); onItemSelected(it as T) },
                    Modifier.size(IxlavikTheme.sizes.marketTreeWidth, IxlavikTheme.sizes.marketTreeItemHeight * 10))
            }
        }
    }
}

/**
 * The editor of a slot row for suggestions of any kind (see [ItemSelectorRow]), with [trailingContent] after the
 * text field.
 */
@Composable
internal fun <T> GridScope.GridRowScope.SelectorRow(
    onSelected: (T) -> Unit,
    onEditingCancelled: () -> Unit,
    autoSuggest: suspend (String) -> List<T>?,
    itemText: (T) -> String,
    placeholder: String,
    suggestedItemContent: (@Composable (T) -> Unit)? = null,
    trailingContent: @Composable () -> Unit = {},
) {
    val focusRequester = remember { FocusRequester() }
    // A remembered array holds the flag without causing recomposition. Losing focus cancels only
    // after the field has held focus, so an early "not focused" event does not end editing before
    // requestFocus takes effect.
    val hadFocus = remember { booleanArrayOf(false) }
    cell(0, colSpan = 7) { Row(verticalAlignment = Alignment.CenterVertically) {
        AutoSuggestTextField(
            autoSuggest = remember(autoSuggest) { { query -> autoSuggest(query) ?: emptyList() } },
            itemToString = itemText,
            onSuggestionChosen = { item, _ -> onSelected(item) },
            modifier = Modifier
                .weight(1f)
                .focusRequester(focusRequester)
                .onFocusChanged {
                    if (it.hasFocus)
                        hadFocus[0] = true
                    else if (hadFocus[0])
                        onEditingCancelled()
                }
                .onKeyShortcut(KeyShortcut.esc) { onEditingCancelled() },
            suggestedItemContent = { item, text ->
                Text(text, Modifier.weight(1f))
                suggestedItemContent?.invoke(item)
            },
            textFieldProvider = { value, onValueChange, modifier ->
                SlotRowTextField(value, onValueChange, modifier.testTag("item-selector"), placeholder)
            }
        )
        trailingContent()
    } }
    // Always focused: the editor is shown because the user asked to edit the row
    LaunchedEffect(focusRequester) {
        // The focusRequester is remembered, so this runs once each time the editor enters the
        // composition.
        focusRequester.requestFocus()
    }
}

/**
 * The single-line text field of a slot row's editor; unlike a material text field it fits the row's height, so the
 * typed text shows.
 */
@Composable
internal fun SlotRowTextField(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier, placeholder: String) {
    // The text, the cursor and the dimmed placeholder all use the current content color.
    val color = LocalContentColor.current
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = color),
        cursorBrush = SolidColor(color),
        decorationBox = { innerTextField ->
            Box(contentAlignment = Alignment.CenterStart) {
                // The placeholder shows only while the field is empty, and the inner field is
                // drawn over it.
                if (value.text.isEmpty())
                    Text(placeholder, color = color.copy(alpha = ContentAlpha.medium))
                innerTextField()
            }
        }
    )
}
