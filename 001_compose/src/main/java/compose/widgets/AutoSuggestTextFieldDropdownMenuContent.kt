/*
 * Shows the suggestion dropdown of an auto-suggest text field. It does this as a composable
 * function object that holds every collaborator it needs. Each time it is invoked, it hands the
 * current suggestions to a decorator, which supplies a modifier for a lazy, selectable list of
 * menu rows. Each row gets a click handler built over the shared text-field value and visibility
 * states.
 */
package compose.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue

internal class AutoSuggestTextFieldDropdownMenuContent<T>(
    private val dropdownMenuDecorator: @Composable (List<T>?, @Composable (Modifier) -> Unit) -> Unit,
    private val suggestedValues: State<List<T>?>,
    private val suggestionsListState: LazyListState,
    private val suggestionsSelectionModel: RangeSingleItemSelectionModel,
    private val selectedItemBackground: Color,
    private val menuItemProvider: AutoSuggestMenuItemProvider,
    private val itemToString: (T) -> String,
    private val onBeforeSuggestionChosen: ((T) -> Boolean)?,
    private val onValueChange: ((String) -> Unit)?,
    private val onSuggestionChosen: ((T, SuggestionChosenAction) -> Unit)?,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val showSuggestions: MutableState<Boolean>,
    private val suggestedItemContent: @Composable RowScope.(T, String) -> Unit,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // The decorator receives the list even when it is null or empty, so it can decide for
        // itself how to render in that case.
        dropdownMenuDecorator(suggestedValues.value) dropdownContent@{ dropdownModifier ->
            // Nothing to list when there are no suggestions
            val values = suggestedValues.value ?: return@dropdownContent
            if (values.isEmpty()) return@dropdownContent
            LazyColumnExt(
                modifier = dropdownModifier,
                state = suggestionsListState,
                selectionModel = suggestionsSelectionModel,
                selectedItemBackground = selectedItemBackground,
            ) {
                // Rows are keyed by position, so index 0 is the first suggestion in the current
                // list.
                items(values.size) { index ->
                    val onClick = remember(
                        suggestedValues,
                        itemToString,
                        onBeforeSuggestionChosen,
                        onValueChange,
                        onSuggestionChosen,
                        index,
                    ) {
                        // The handler gets the State itself rather than the captured list, so the
                        // suggestion it reads can be resolved when the click happens.
                        AutoSuggestTextFieldSuggestionClickHandler(
                            index,
                            itemToString,
                            onBeforeSuggestionChosen,
                            onValueChange,
                            onSuggestionChosen,
                            suggestedValues,
                            textFieldValue,
                            showSuggestions,
                        )
                    }
                    menuItemProvider.provideDropdownMenuItem(
                        onClick = onClick,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Here the item comes from the list captured for this composition pass.
                        val item = values[index]
                        val itemString = itemToString(item)
                        suggestedItemContent(item, itemString)
                    }
                }
            }
        }
    }

}
