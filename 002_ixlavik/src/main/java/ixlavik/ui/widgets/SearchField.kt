/*
 * Renders a single-line search box that keeps its own text and selection state and reports each
 * text change to onSearched. Escape and the cancel icon both go through cancelSearch, which clears
 * the text and reports an empty string. Gaining focus selects the whole text. When a focus
 * shortcut is given, it is registered with the shared shortcut manager to request focus on the
 * field. While the field is unfocused, the trailing slot shows that shortcut as a hint instead of
 * the cancel icon.
 */
package ixlavik.ui.widgets

import androidx.compose.foundation.interaction.FocusInteraction
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.onClick
import androidx.compose.material.LocalTextStyle
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.pointer.PointerIcon
import androidx.compose.ui.input.pointer.pointerHoverIcon
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.utils.LocalKeyShortcutsManager

import ixlavik.ui.Icons
import ixlavik.ui.OutlinedTextField
import ixlavik.ui.IxlavikTheme

@Composable
fun SearchField(
        modifier: Modifier,
        searchText: String? = null,
        placeholderText: String,
        focusKeyShortcut: KeyShortcut? = null,
        onSearched: (String) -> Unit
) {
    // Holds the selection as well as the text, so caret moves and the select-all on focus persist
    // across recompositions.
    val textFieldValue = remember { mutableStateOf(TextFieldValue()) }
    // An externally given search text replaces whatever the user has typed
    if (searchText != null && textFieldValue.value.text != searchText) {
        // This runs during composition and does not call onSearched, and the new value starts with
        // the default empty selection. While searchText is non-null, the next recomposition
        // overwrites any typed text that differs from it, so the caller has to feed onSearched
        // results back into searchText.
        textFieldValue.value = TextFieldValue(searchText)
    }
    val focusRequester = remember { FocusRequester() }
    val interactionSource = remember { MutableInteractionSource() }

    IxlavikTheme.OutlinedTextField(
            textFieldValue.value,
            onValueChange =
                    remember(textFieldValue, onSearched) {
                        { newValue ->
                            val changed = newValue.text != textFieldValue.value.text
                            // Every new value is stored so that caret and selection changes stick,
                            // but only real text edits are reported. For example, moving the caret
                            // inside "abc" stores the new selection without calling onSearched.
                            textFieldValue.value = newValue
                            if (changed) {
                                onSearched(newValue.text)
                            }
                        }
                    },
            modifier =
                    modifier.focusRequester(focusRequester)
                            .onKeyShortcut(
                                    Key.Escape,
                                    onTriggered =
                                            remember(textFieldValue, onSearched) {
                                                {
                                                    // Escape uses the same clearing path as the cancel
                                                    // icon, so both behave the same on an empty field.
                                                    cancelSearch(
                                                            textFieldValue = textFieldValue,
                                                            onSearched = onSearched
                                                    )
                                                }
                                            },
                            ),
            colors =
                    IxlavikTheme.colors.textFieldColors(
                            backgroundColor = Color.Transparent
                    ),
            placeholder = { Text(placeholderText) },
            leadingIcon = { Icons.Search() },
            trailingIcon = {
                val isFocused by interactionSource.collectIsFocusedAsState()
                // While unfocused, show the shortcut that focuses the field instead of the cancel icon
                if (isFocused || focusKeyShortcut == null) {
                    // The cancel icon appears only when there is text to clear.
                    if (textFieldValue.value.text.isNotEmpty()) {
                        Icons.Cancel(
                                modifier =
                                        Modifier.onClick(
                                                        onClick =
                                                                remember(
                                                                        textFieldValue,
                                                                        onSearched
                                                                ) {
                                                                    {
                                                                        cancelSearch(
                                                                                textFieldValue =
                                                                                        textFieldValue,
                                                                                onSearched =
                                                                                        onSearched
                                                                        )
                                                                    }
                                                                }
                                                )
                                                .pointerHoverIcon(PointerIcon.Default)
                        )
                    }
                } else {
                    // Reaching this branch means focusKeyShortcut is non-null, so its string form
                    // can be shown as a hint.
                    Text(
                            focusKeyShortcut.toString(),
                            modifier = Modifier.padding(end = IxlavikTheme.spacing.xlarge),
                            style =
                                    LocalTextStyle.current.run {
                                        // Shrinks the inherited font to 80 percent, for example
                                        // 15sp becomes 12sp.
                                        copy(fontSize = fontSize * 0.8)
                                    }
                    )
                }
            },
            singleLine = true,
            interactionSource = interactionSource,
    )

    // Select the whole text when the field gains focus
    LaunchedEffect(interactionSource) {
        // The interaction source is remembered, so this collector keeps running for as long as
        // SearchField stays in composition.
        interactionSource.interactions.collect { interaction ->
            if (interaction is FocusInteraction.Focus) {
                val current = textFieldValue.value
                // The end of the range is exclusive, so for "cat" TextRange(0, 3) selects all
                // three characters, and an empty text gives an empty range.
                textFieldValue.value = current.copy(selection = TextRange(0, current.text.length))
            }
        }
    }

    focusKeyShortcut?.let {
        val keyShortcutsManager = LocalKeyShortcutsManager.current
        // Remembering the lambda means register receives the same callback instance on every
        // recomposition, not a fresh one each time.
        val onTriggered = remember { { focusRequester.requestFocus() } }
        keyShortcutsManager.register(it, onTriggered)
    }
}

/**
 * Resets the text and its selection, then reports the empty query. On an already empty field it
 * does nothing, so pressing Escape again never triggers another onSearched("").
 */
private fun cancelSearch(
        textFieldValue: MutableState<TextFieldValue>,
        onSearched: (String) -> Unit
) {
    if (textFieldValue.value.text.isNotEmpty()) {
        textFieldValue.value = TextFieldValue()
        onSearched("")
    }
}
