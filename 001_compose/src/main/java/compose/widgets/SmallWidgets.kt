/*
 * Small building blocks for the widgets: a plain clickable box, a Material button labelled with
 * text, a visual transformation that shows a suffix after the edited text, and the scope through
 * which tabbed box pages are declared.
 */
package compose.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.material.Button
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * A compact clickable box with its content centred, without the minimum touch size of Material's.
 */
@Composable
fun IconButton(onClick: () -> Unit, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Role.Button gives the box button semantics; no minimum size is added, so the box is as small
    // as its content.
    Box(modifier.clickable(role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center) {
        content()
    }
}

@Composable
fun RaisedButtonWithText(text: String, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    Button(onClick = onClick, modifier = modifier, enabled = enabled) {
        Text(text)
    }
}

/**
 * Shows the text followed by [suffix]; the caret cannot move into the suffix.
 */
@Composable
fun rememberAppendSuffixTransformation(suffix: () -> String): VisualTransformation = remember(suffix) {
    VisualTransformation { text ->
        val offsetMapping = object : OffsetMapping {
            // The suffix comes after the original text, so every original offset keeps its
            // position.
            override fun originalToTransformed(offset: Int) = offset

            // Offsets inside the suffix clamp to the end of the original: text "ab" with suffix "
            // kg" maps transformed offset 4 back to 2.
            override fun transformedToOriginal(offset: Int) = offset.coerceAtMost(text.length)
        }
        // suffix() is called on each transformation, so a new suffix value shows without a new
        // transformation; remember is keyed on the lambda itself.
        TransformedText(text + AnnotatedString(suffix()), offsetMapping)
    }
}

interface TabbedBoxScope {
    fun page(tabContent: @Composable (selected: Boolean) -> Unit, pageContent: @Composable BoxScope.() -> Unit)
}
