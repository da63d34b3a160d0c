package compose.widgets

import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.jvm.internal.Lambda

/**
 * Composable body of the suggestions dropdown, taking the Composer and the changed-bits int. It
 * holds every value the inner item list needs and hands them all on unchanged.
 */
internal class AutoSuggestTextFieldAutoSuggestTextFieldClosure3x5<T : Any>(
    private val dropDownWidthDp: Float,
    private val dropdownMenuDecorator: DropdownMenuDecorator,
    private val suggestedValues: State<List<T?>?>,
    private val suggestionsListState: LazyListState,
    private val suggestionsSelectionModel: RangeSingleItemSelectionModel,
    private val selectedItemBackground: Long,
    private val menuItemProvider: AutoSuggestMenuItemProvider,
    private val itemToString: ((T?) -> String?)?,
    private val onBeforeSuggestionChosen: ((item: T?) -> String?)?,
    private val onValueChange: (text: String) -> Unit,
    private val onSuggestionChosen: (index: Int, item: T?) -> Unit,
    private val textFieldValue: MutableState<TextFieldValue>,
    private val showSuggestions: MutableState<Boolean>,
    private val suggestedItemContent: SuggestedItemContent<T>
) : Lambda<Unit>(2), Function2<Composer, Int, Unit> {
    @Composable
    override fun invoke(composer: Composer, changed: Int) {
        // Skipping is allowed only when the masked change bits equal 2, meaning no input changed,
        // and the composer reports it may skip. Otherwise the Surface is composed again.
        if (changed and 11 != 2 || !composer.skipping) {
            // Trace start and end are emitted only while a trace is running, so the two calls stay
            // paired.
            if (isTraceInProgress()) {
                traceEventStart(
                    400393666,
                    changed,
                    -1,
                    "compose.widgets.AutoSuggestTextField.<anonymous>.<anonymous> (AutoSuggestTextField.kt:227)"
                )
            }
            // The dropdown items are wrapped in a restartable composable lambda
            @Suppress("UNCHECKED_CAST")
            Surface(
                modifier = Modifier
                    .width(width =dropDownWidthDp.dp),
                elevation = autoSuggestDropdownElevation,
                content = composableLambda(
                    composer, -1861493762, true,
                    AutoSuggestTextFieldAutoSuggestTextFieldClosure3x5x1(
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
                    )
                ) as @Composable () -> Unit
            )
            // Matches the traceEventStart above. It is reached only on the branch that composed
            // content.
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // With nothing changed, the group written on the last pass is kept as it is instead of
            // being rebuilt.
            composer.skipToGroupEnd()
        }
    }

}
