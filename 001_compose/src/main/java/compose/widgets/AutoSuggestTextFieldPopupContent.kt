/*
 * Draws the suggestions dropdown panel as a callable composable. Invoking it lays out a Surface of
 * fixed width and elevation, then builds an AutoSuggestTextFieldDropdownMenuContent from the
 * stored values and invokes it at once inside that Surface. The text field value and the
 * show-suggestions flag arrive as MutableState owned by the caller, so the inner content works on
 * the same state as the text field.
 */
package compose.widgets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp

/**
 * Composable body of the suggestions dropdown. It holds every value the inner item list needs and hands them all on
 * unchanged.
 */
internal class AutoSuggestTextFieldPopupContent<T>(
    private val dropDownWidthDp: Dp,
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
    private val suggestedItemContent: @Composable RowScope.(T, String) -> Unit
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The panel width comes from dropDownWidthDp rather than from its content.
        Surface(
            modifier = Modifier
                .width(width = dropDownWidthDp),
            elevation = AutoSuggestDropdownElevation,
        ) {
            // Arguments are positional, so their order must match the constructor's parameter
            // order. The trailing () renders the new object; without it nothing would be drawn.
            AutoSuggestTextFieldDropdownMenuContent(
                dropdownMenuDecorator,
                suggestedValues,
                suggestionsListState,
                suggestionsSelectionModel,
                selectedItemBackground,
                menuItemProvider,
                itemToString,
                onBeforeSuggestionChosen,
                onValueChange,
                onSuggestionChosen,
                textFieldValue,
                showSuggestions,
                suggestedItemContent
            )()
        }
    }
}
