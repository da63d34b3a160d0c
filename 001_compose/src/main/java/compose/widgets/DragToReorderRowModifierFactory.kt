/*
 * Extends the modifier of the row at rowIndex so that each global layout pass reports that row's
 * position to the shared helper.
 */
package compose.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned

// Modifier factory applied to the row at rowIndex.
internal class DragToReorderRowModifierFactory(
    private val rowIndex: Int,
    private val helper: DragRowsToReorderHelper
) : @Composable (Modifier) -> Modifier {

    @Composable
    override fun invoke(composed: Modifier): Modifier {
        // Keyed on rowIndex, so the remembered effect is disposed and run again when the row gets
        // another index.
        DisposableEffect(rowIndex, remember(helper, rowIndex) { DragToReorderRowBoundsDisposeEffect(helper, rowIndex) })
        val positionListener = remember(helper, rowIndex) { DragToReorderRowBoundsListener(helper, rowIndex) }
        return composed.onGloballyPositioned(positionListener)
    }
}
