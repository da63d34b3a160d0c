/*
 * Acts as a composable lambda that draws the selected pane through the stored content lambda,
 * skipping when Compose reports nothing changed and wrapping the call in trace events while
 * tracing is on.
 */
package ixlavik.ui.widgets

import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Content lambda of [Panes] that shows the currently selected pane.
 */
internal class PanesSelectedPaneContent(
    private val paneContent: (Any?, Composer, Int) -> Unit,
    private val selectedPane: Any?,
    private val dirty: Int,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // Skips only when the masked change flags equal 2 and the composer allows skipping.
        if ((changed and 0xb) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1194294956, changed, -1,
                    "ixlavik.ui.widgets.Panes.<anonymous>.<anonymous> (Panes.kt:57)"
                )
            }
            // Passes dirty shifted right by 9 and masked with 8, so at most that one bit reaches
            // the pane content.
            paneContent(selectedPane, composer, 8 and (dirty shr 9))
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
