/*
 * Wraps content in a Box with a vertical scrollbar bound to a remembered ScrollState, and hands
 * that state to the content through a scope that otherwise delegates to the Box's own scope.
 */
package compose.widgets

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

interface VerticallyScrollableBoxScope : BoxScope {
    val scrollState: ScrollState
}

/**
 * A box with a vertical scrollbar; its content scrolls itself with `verticalScroll(scrollState)`.
 */
@Composable
fun VerticallyScrollableBox(
    modifier: Modifier = Modifier,
    content: @Composable VerticallyScrollableBoxScope.() -> Unit
) {
    val scrollState = rememberScrollState()
    Box(modifier) {
        // Keyed on the box scope and the scroll state, so the same scope object is reused across
        // recompositions.
        val scope = remember(this, scrollState) {
            object : VerticallyScrollableBoxScope, BoxScope by this {
                override val scrollState = scrollState
            }
        }
        scope.content()
        // Placed after the content so it is drawn above it at the end edge; it only tracks
        // scrolling if the content uses this same scrollState.
        VerticalScrollbar(rememberScrollbarAdapter(scrollState), Modifier.align(Alignment.CenterEnd).fillMaxHeight())
    }
}
