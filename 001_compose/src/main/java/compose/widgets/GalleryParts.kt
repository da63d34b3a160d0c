/*
 * Sample UI pieces. Billionaire is a plain record with an all-zero, all-empty placeholder, and
 * WORDS is a fixed word list. EditableText switches between a Text and a TextField; a double-click
 * enters editing, Enter or losing focus commits, and Escape cancels. TabbedPane shows three tabs
 * in a TabbedBox and keeps the selected page index in local state.
 */
package compose.widgets

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Text
import androidx.compose.material.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import compose.input.ClickCount
import compose.input.KeyShortcut
import compose.input.onKeyShortcut
import compose.input.onMousePress

internal data class Billionaire(
    val position: Int,
    val name: String,
    val netWorthBillions: Int,
    val age: Int,
    val nationality: String,
    val wealthSource: String,
) {
    companion object {
        /**
         * Every number is 0 and every string is empty.
         */
        val placeholder = Billionaire(0, "", 0, 0, "", "")
    }
}

/**
 * Kept in alphabetical order.
 */
internal val WORDS = listOf(
    "apple", "apricot", "avocado", "banana", "blackberry", "blueberry", "cherry", "coconut", "cranberry", "date",
    "dragonfruit", "fig", "grape", "grapefruit", "guava", "kiwi", "lemon", "lime", "lychee", "mango", "melon",
    "nectarine", "orange", "papaya", "peach", "pear", "pineapple", "plum", "pomegranate", "raspberry", "strawberry",
    "tangerine", "watermelon",
)

/**
 * A text edited in place: a double-click opens a field; Enter or leaving it keeps the edit, Escape drops it.
 */
@Composable
fun EditableText(text: String, modifier: Modifier = Modifier) {
    // Seeded once from text; a later, different text argument does not replace it.
    var shownText by remember { mutableStateOf(text) }
    // Null means not editing; a non-null value is the edit in progress.
    var editedValue by remember { mutableStateOf<TextFieldValue?>(null) }
    // Copied to a local so the smart cast to non-null holds below.
    val edited = editedValue
    if (edited == null) {
        Text(shownText, modifier.onMousePress(ClickCount.DOUBLE) {
            // Starts the edit with the caret at the end: for "abc", the range is 3..3.
            editedValue = TextFieldValue(shownText, TextRange(shownText.length))
        })
        // Everything below runs only while editing, so its remembered values are dropped when an
        // edit ends and are fresh for the next one.
        return
    }
    val focusRequester = remember { FocusRequester() }
    // Guards against the field's first unfocused report, which arrives before requestFocus takes
    // effect, committing at once.
    var hadFocus by remember { mutableStateOf(false) }
    // Stores the text as seen in this composition and leaves edit mode.
    fun commit() {
        shownText = edited.text
        editedValue = null
    }
    TextField(
        edited,
        { editedValue = it },
        modifier
            .focusRequester(focusRequester)
            .onFocusChanged {
                // Commits only on a change from focused to unfocused.
                if (hadFocus && !it.isFocused) commit()
                hadFocus = it.isFocused
            }
            .onKeyShortcut(KeyShortcut.anyEnter(), onPreview = true) { commit() }
            .onKeyShortcut(Key.Escape, onPreview = true) {
                // The field loses the focus as it goes; that must not commit.
                hadFocus = false
                // Discards the edit; shownText keeps its old value.
                editedValue = null
            },
        singleLine = true
    )
    // Keyed on Unit, but because it sits after the early return it runs again each time an edit
    // starts.
    LaunchedEffect(Unit) { focusRequester.requestFocus() }
}

@Composable
fun TabbedPane() {
    // Index of the selected page; starts at 0.
    var page by remember { mutableIntStateOf(0) }
    TabbedBox(
        selectedPage = page,
        onPageSelected = { page = it },
        buttonsShape = RoundedCornerShape(topStart = 8.dp, topEnd = 8.dp),
        boxModifier = Modifier.size(300.dp, 200.dp).padding(16.dp)
    ) {
        // Each call takes a tab label and the content of its page.
        page({ Text("Tab 1") }) { Text("Page 1") }
        page({ Text("Tab 2") }) { Text("Page 2") }
        page({ Text("Tab 3") }) { Text("Page 3") }
    }
}
