package ixlavik.utils

import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.LocalContentColor
import androidx.compose.material.LocalTextStyle
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * A one-line editor of an item's name. It takes the focus with the whole name selected. Enter, or
 * leaving the field, renames the item to the trimmed text (unless blank) and ends the editing;
 * Escape ends the editing without renaming.
 */
@Composable
fun ItemNameEditor(
    name: String,
    modifier: Modifier = Modifier,
    onRename: (String) -> Unit,
    onEditingFinished: () -> Unit,
) {
    // Remembered without a key, so a new [name] passed while editing is ignored. Selecting the
    // whole name makes the first keystroke replace it.
    var value by remember { mutableStateOf(TextFieldValue(name, selection = TextRange(0, name.length))) }
    val focusRequester = remember { FocusRequester() }
    // Focus is lost once more when the editor goes away; it must not finish the editing twice
    val editing = remember { object { var hadFocus = false; var finished = false } }

    // Both the key handler and the focus handler can call this; the flag makes only the first call
    // count.
    fun finish(rename: Boolean) {
        if (editing.finished)
            return
        editing.finished = true
        // A blank text still ends the editing, but renames nothing.
        val text = value.text.trim()
        if (rename && text.isNotBlank())
            onRename(text)
        onEditingFinished()
    }

    BasicTextField(
        value = value,
        onValueChange = { value = it },
        singleLine = true,
        textStyle = LocalTextStyle.current.copy(color = LocalContentColor.current),
        cursorBrush = SolidColor(LocalContentColor.current),
        modifier = modifier
            .focusRequester(focusRequester)
            .onFocusChanged {
                // A focus event arrives before the requested focus does; without hadFocus, that
                // first unfocused state would finish the editing at once.
                if (it.isFocused)
                    editing.hadFocus = true
                else if (editing.hadFocus)
                    finish(rename = true)
            }
            .onPreviewKeyEvent {
                // Only key presses act, so the release of Enter or Escape is passed on untouched.
                if (it.type != KeyEventType.KeyDown)
                    return@onPreviewKeyEvent false
                when (it.key) {
                    Key.Enter, Key.NumPadEnter -> finish(rename = true)
                    Key.Escape -> finish(rename = false)
                    else -> return@onPreviewKeyEvent false
                }
                // Consumed, so Enter and Escape reach neither the field nor its parents.
                true
            }
    )

    val focusManager = LocalFocusManager.current
    LaunchedEffect(focusRequester) {
        // The focus leaves another text field a frame before it comes here: that field's input
        // session ends with an empty input method commit, which would replace the selected name
        focusManager.clearFocus()
        // Waits one frame so the other field's closing commit lands before this field has the
        // focus.
        withFrameNanos { }
        focusRequester.requestFocus()
    }
}
