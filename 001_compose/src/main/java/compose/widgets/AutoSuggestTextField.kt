package compose.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.rememberDropdownMenuPositionProvider

/**
 * Popup suggestions menu elevation
 */
val AutoSuggestDropdownElevation: Dp = 6.dp

/**
 * Composition local with menu item provider for  auto-suggest dropdowns.
 */
val LocalAutoSuggestMenuItemProvider: ProvidableCompositionLocal<AutoSuggestMenuItemProvider> =
    staticCompositionLocalOf<AutoSuggestMenuItemProvider>(AutoSuggestTextFieldDefaultMenuItemProviderFactory)

/**
 * Universal menu item provider for auto-suggest dropdowns.
 */
internal val DefaultAutoSuggestMenuItemProvider: AutoSuggestMenuItemProvider =
    AutoSuggestTextFieldDropdownMenuItemProvider

/**
 * Text field with auto-suggest completions.
 *
 * @param autoSuggest produce dropdown items, then it is called for suggestions
 * @param itemToString convert [T] items to stings. The string format must match to values that are accepted by  [autoSuggest]
 * @param onValueChange invoked when text value in text field changed. Call on both direct entering and chosen suggestions values
 * @param inputTextTransform maps text to be sent to  [autoSuggest]
 * @param onBeforeSuggestionChosen invoked before value of suggestion item will be applied to text field.
 * Return result can prevent suggestion from applying to text field.
 * @param onSuggestionChosen observe when suggestion value applied to text field
 * @param chooseSuggestedValueKeyShortcuts controls keys to select active suggestion (or skip to choose it)
 * @param dropdownMenuDecorator Decorator that draws on top of input [Composable]
 * @param selectedItemBackground Background of active suggestion item
 * @param suggestedItemContent Content of suggestion item
 * @param textFieldProvider renders the text field
 */
@Composable
fun <T> AutoSuggestTextField(
    autoSuggest: suspend (String) -> List<T>,
    itemToString: (T) -> String,
    onValueChange: ((String) -> Unit)? = null,
    inputTextTransform: ((String) -> String)? = null,
    onBeforeSuggestionChosen: ((T) -> Boolean)? = null,
    onSuggestionChosen: ((T, SuggestionChosenAction) -> Unit)? = null,
    chooseSuggestedValueKeyShortcuts: Collection<KeyShortcut>? = KeyShortcut.anyEnter(),
    modifier: Modifier = Modifier,
    anchorPadding: PaddingValues = PaddingValues(),
    dropdownMenuDecorator: @Composable (menuItems: List<T>?, menuBuilder: @Composable (Modifier) -> Unit) -> Unit = { _, menu -> menu(Modifier) },
    selectedItemBackground: Color = MaterialTheme.colors.secondary,
    suggestedItemContent: @Composable RowScope.(item: T, text: String) -> Unit = { _, text -> defaultTextItemContent(text) },
    menuItemProvider: AutoSuggestMenuItemProvider = LocalAutoSuggestMenuItemProvider.current,
    textFieldProvider: AutoSuggestTextFieldProvider,
) {
    val textFieldValueState = remember { mutableStateOf(TextFieldValue()) }
    val textFieldValue by textFieldValueState
    // Stays 0 until the first layout pass reports the field width, so the first dropdown may be
    // measured narrower than the field.
    val textFieldWidthPxState = remember { mutableIntStateOf(0) }
    val textFieldWidthPx by textFieldWidthPxState
    val showSuggestionsState = remember { mutableStateOf(true) }
    val hasFocusState = remember { mutableStateOf(false) }

    // Derived so that recomposition happens only when the combined visibility flag flips, not on
    // every change of its two inputs.
    val expandedState = remember {
        derivedStateOf(AutoSuggestTextFieldExpandedCondition(showSuggestionsState, hasFocusState))
    }
    val expanded by expandedState

    val inputText = textFieldValue.text
    // Only the text passed to the suggest function is transformed; the text field keeps what the
    // user typed.
    val autoSuggestInput = if (inputTextTransform != null) inputTextTransform(inputText) else inputText

    // The producer restarts whenever the transformed input or the suggest function changes; until
    // it delivers, the value is null and nothing can be chosen.
    val suggestedValuesState = produceState<List<T>?>(
        null, autoSuggest, autoSuggestInput,
        AutoSuggestTextFieldSuggestionsProducer(autoSuggest, autoSuggestInput)
    )
    val suggestedValues by suggestedValuesState
    val suggestionsListState = rememberLazyListState()
    // The selection model is rebuilt whenever a new suggestion list arrives, so the highlight
    // resets to the first item instead of keeping an index from the previous list.
    val suggestionsSelectionModel = remember(suggestedValues) {
        suggestedValues?.let {
            // An empty list gets the empty model rather than a range over no indices, so there is
            // never an active item to choose.
            if (it.isEmpty()) RangeSingleItemSelectionModel.Empty else RangeSingleItemSelectionModel(0, it.indices)
        } ?: RangeSingleItemSelectionModel.Empty
    }

    Box(
        modifier = modifier
            .moveSelectionWithKeys(
                suggestionsSelectionModel,
                remember(suggestionsListState) {
                    AutoSuggestTextFieldItemsInPageCounter(suggestionsListState, expandedState)
                },
                true,
            )
            .onKeyShortcut(
                keyShortcuts = chooseSuggestedValueKeyShortcuts,
                onPreview = true,
                onTriggered = AutoSuggestTextFieldSuggestionShortcutHandler(
                    suggestionsSelectionModel, itemToString, onBeforeSuggestionChosen, onValueChange, onSuggestionChosen,
                    suggestedValuesState, textFieldValueState, showSuggestionsState
                ),
            )
    )
    {
        // Recreated only when the value listener changes, so the field receives a stable callback
        // across recompositions.
        val textChanged = remember(onValueChange) {
            AutoSuggestTextFieldValueChangeHandler(onValueChange, textFieldValueState, showSuggestionsState)
        }
        val textFieldModifierWithHandlers = Modifier.fillMaxWidth()
            .onGloballyPositioned(remember { AutoSuggestTextFieldWidthListener(textFieldWidthPxState) })
            .onFocusChanged(remember { AutoSuggestTextFieldFocusListener(hasFocusState) })

        // render text field
        textFieldProvider.provideTextField(
            textFieldValue,
            textChanged,
            textFieldModifierWithHandlers,
        )

        val popupPositionProvider = rememberDropdownMenuPositionProvider(anchorPadding)

        if (expanded) {
            val density = LocalDensity.current
            // The dropdown is the field width plus the anchor's horizontal padding, e.g. 200 px at
            // density 2 gives 100 dp, and 8 dp padding on each side makes 116 dp. Padding is read
            // as left-to-right on purpose so that the sum does not depend on layout direction.
            val dropDownWidthDp = with(density) { textFieldWidthPx.toDp() } + anchorPadding.calculateLeftPadding(LayoutDirection.Ltr) + anchorPadding.calculateRightPadding(
                LayoutDirection.Ltr
            )
            // Dismissing the popup hides the suggestions but keeps the typed text.
            val dismissAction = remember { AutoSuggestTextFieldDismissAction(showSuggestionsState) }

            // suggestion dropdown
            Popup(
                popupPositionProvider = popupPositionProvider,
                onDismissRequest = dismissAction,
                // Called through its own type: the JVM class lacks the generic Function2 bridge.
                content = {
                    AutoSuggestTextFieldPopupContent(
                        dropDownWidthDp, dropdownMenuDecorator, suggestedValuesState, suggestionsListState, suggestionsSelectionModel, selectedItemBackground,
                        menuItemProvider, itemToString, onBeforeSuggestionChosen, onValueChange, onSuggestionChosen, textFieldValueState,
                        showSuggestionsState, suggestedItemContent,
                    )()
                }
            )
        }
    }
}

@Composable
fun defaultTextItemContent(text: String) {
    Text(text)
}

/**
 * Applies the suggestion at [index] to the text field, hides the suggestions and notifies the listeners.
 */
internal fun <T> selectSuggestedValue(
    itemToString: (T) -> String,
    onBeforeSuggestionChosen: ((T) -> Boolean)?,
    onValueChange: ((String) -> Unit)?,
    onSuggestionChosen: ((T, SuggestionChosenAction) -> Unit)?,
    suggestedValues: State<List<T>?>,
    textFieldValue: MutableState<TextFieldValue>,
    showSuggestions: MutableState<Boolean>,
    index: Int,
    action: SuggestionChosenAction,
) {
    with(suggestedValues) {
        // A null list, or an index outside it (e.g. a stale selection after the list shrank),
        // applies nothing and calls no listener.
        if (value != null && index in value!!.indices) {
            value!![index].let {
                val text = itemToString(it)
                // With no veto callback every chosen suggestion is applied; returning false leaves
                // the text, the popup and all listeners untouched.
                val needApply = onBeforeSuggestionChosen?.invoke(it) ?: true
                if (needApply) {
                    // The caret moves to the end of the applied text, e.g. applying "london"
                    // leaves the selection at TextRange(6).
                    textFieldValue.value = textFieldValue.value.copy(text = text, selection = TextRange(text.length))
                    // The dropdown is hidden before the listeners run, so a listener that reads
                    // the state already sees it closed.
                    showSuggestions.value = false
                    onValueChange?.invoke(text)
                    onSuggestionChosen?.invoke(it, action)
                }
            }
        }
    }
}
