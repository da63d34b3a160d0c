/*
 * Gives an auto-suggest text field its callbacks as small classes. They share the field's
 * TextFieldValue, a showSuggestions flag, a hasFocus flag and a selection model. Typing goes
 * through the value-change handler, which stores the value and reopens the list when the text
 * differs. The producer turns the current input into the suggestion list. The expanded condition
 * shows the list only while it is wanted and the field has focus. The Enter-style key handler and
 * the per-item click handler both choose a suggestion through selectSuggestedValue, differing only
 * in the action they report. Dismissing hides the list without touching the text.
 */
package compose.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.text.input.TextFieldValue
import compose.input.KeyShortcutHandlerScope

/**
 * A fun interface, so a plain composable lambda can supply the text field.
 */
fun interface AutoSuggestTextFieldProvider {
    @Composable
    fun provideTextField(value: TextFieldValue, onValueChange: (TextFieldValue) -> Unit, modifier: Modifier)
}

interface AutoSuggestMenuItemProvider {
    @Composable
    fun provideDropdownMenuItem(onClick: () -> Unit, modifier: Modifier, content: @Composable RowScope.() -> Unit)
}

/**
 * Passed to onSuggestionChosen to say whether a pointer click or a key chose the suggestion.
 */
enum class SuggestionChosenAction { CLICK, KEY_SHORTCUT }

internal object AutoSuggestTextFieldDefaultMenuItemProviderFactory : () -> AutoSuggestMenuItemProvider {
    /**
     * Returns the same default provider object on every call.
     */
    override fun invoke(): AutoSuggestMenuItemProvider = DefaultAutoSuggestMenuItemProvider
}

/**
 * The suggestions show only while wanted and while the field has the focus.
 */
internal class AutoSuggestTextFieldExpandedCondition(
    private val showSuggestions: MutableState<Boolean>,
    private val hasFocus: MutableState<Boolean>,
) : () -> Boolean {
    /**
     * Losing focus hides the list without clearing showSuggestions, so the list reappears when
     * focus comes back.
     */
    override fun invoke() = showSuggestions.value && hasFocus.value
}

internal class AutoSuggestTextFieldSuggestionsProducer<T>(
    private val autoSuggest: suspend (String) -> List<T>,
    private val input: String,
) : suspend (ProduceStateScope<List<T>?>) -> Unit {
    /**
     * The state keeps its earlier value until autoSuggest returns; the result may be empty.
     */
    override suspend fun invoke(scope: ProduceStateScope<List<T>?>) {
        scope.value = autoSuggest(input)
    }
}

/**
 * Items in a page of the suggestions, 0 while they are not shown.
 */
internal class AutoSuggestTextFieldItemsInPageCounter(
    private val listState: LazyListState,
    private val expanded: State<Boolean>,
) : () -> Int {
    /**
     * expanded is read first, so a hidden list reports 0 whatever the list state holds.
     */
    override fun invoke() = if (expanded.value) listState.itemsInPage() else 0
}

/**
 * Chooses the highlighted suggestion; with no suggestion shown or highlighted the key goes on.
 */
internal class AutoSuggestTextFieldSuggestionShortcutHandler<T>(
    private val selectionModel: RangeSingleItemSelectionModel,
    private val itemToString: (T) -> String,
    private val onBeforeSuggestionChosen: ((T) -> Boolean)?,
    private val onValueChange: ((String) -> Unit)?,
    private val onSuggestionChosen: ((T, SuggestionChosenAction) -> Unit)?,
    private val suggestedValues: State<List<T>?>,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val showSuggestions: MutableState<Boolean>,
) : (KeyShortcutHandlerScope) -> Unit {
    override fun invoke(scope: KeyShortcutHandlerScope) {
        // Read once, so the check and the choice use the same index.
        val selectedIndex = selectionModel.selectedIndex
        // In any of these three cases the event is not consumed and the key reaches other
        // handlers; for example, Enter after Escape has hidden the list.
        if (!showSuggestions.value || suggestedValues.value.isNullOrEmpty() || selectedIndex == null) {
            scope.consumeEvent = false
        } else {
            // The highlighted index is used as a position in suggestedValues.
            selectSuggestedValue(
                itemToString, onBeforeSuggestionChosen, onValueChange, onSuggestionChosen,
                suggestedValues, textFieldValue, showSuggestions, selectedIndex, SuggestionChosenAction.KEY_SHORTCUT
            )
        }
    }
}

/**
 * Stores the field's value; a changed text shows the suggestions again and is reported.
 */
internal class AutoSuggestTextFieldValueChangeHandler(
    private val onValueChange: ((String) -> Unit)?,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val showSuggestions: MutableState<Boolean>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        // Compared before storing: a cursor or selection move keeps the text, so it neither
        // reopens the list nor reports a change.
        val textChanged = value.text != textFieldValue.value.text
        textFieldValue.value = value
        if (textChanged) {
            showSuggestions.value = true
            onValueChange?.invoke(value.text)
        }
    }
}

internal class AutoSuggestTextFieldWidthListener(private val widthPx: MutableIntState) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        // Width in pixels, updated each time layout coordinates are reported.
        widthPx.intValue = coordinates.size.width
    }
}

internal class AutoSuggestTextFieldFocusListener(private val hasFocus: MutableState<Boolean>) : (FocusState) -> Unit {
    override fun invoke(focusState: FocusState) {
        // hasFocus rather than isFocused, so focus on a child of the field also counts.
        hasFocus.value = focusState.hasFocus
    }
}

internal class AutoSuggestTextFieldDismissAction(private val showSuggestions: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        // Hides the list only; the text, selection and highlighted index stay as they are.
        showSuggestions.value = false
    }
}

internal class AutoSuggestTextFieldSuggestionClickHandler<T>(
    private val index: Int,
    private val itemToString: (T) -> String,
    private val onBeforeSuggestionChosen: ((T) -> Boolean)?,
    private val onValueChange: ((String) -> Unit)?,
    private val onSuggestionChosen: ((T, SuggestionChosenAction) -> Unit)?,
    private val suggestedValues: State<List<T>?>,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val showSuggestions: MutableState<Boolean>,
) : () -> Unit {
    /**
     * The index is fixed when the handler is built; this is the same path as the key handler, but
     * it reports CLICK and does not check whether the list is showing.
     */
    override fun invoke() = selectSuggestedValue(
        itemToString, onBeforeSuggestionChosen, onValueChange, onSuggestionChosen,
        suggestedValues, textFieldValue, showSuggestions, index, SuggestionChosenAction.CLICK
    )
}
