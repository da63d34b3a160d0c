/*
 * Requests focus through the given focus requester each time the effect is run.
 */
package compose.widgets

import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class DragToReorderDraggedContentFocusEffect(private val focusRequester: FocusRequester) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        focusRequester.requestFocus()
    }
}
