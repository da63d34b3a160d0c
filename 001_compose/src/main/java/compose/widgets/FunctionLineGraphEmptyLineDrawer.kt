/*
 * A DrawScope callback that draws nothing and leaves the canvas untouched.
 */
package compose.widgets

import androidx.compose.ui.graphics.drawscope.DrawScope

internal object FunctionLineGraphEmptyLineDrawer : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // Draws nothing.
    }
}
