/*
 * Draws one row of a lazy fit list, as an inline name editor for the fit being renamed or as a
 * clickable entry otherwise. Rename state is kept in the shared FitListState. Finishing an edit
 * clears that state and hands focus back to the given requester. Double-clicks open the fit
 * through FitOpener.
 */
package ixlavik.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import compose.input.ClickCount
import compose.input.KeyboardModifierMatcher
import compose.input.onMousePress
import compose.utils.highlightOnHover
import eve.data.ShipType
import ixlavik.FitHandle
import ixlavik.IxlavikContext

/**
 * The row index passed to invoke must lie within fitHandles, or the lookup throws.
 */
private class FitListItemContent(
    private val fitHandles: List<FitHandle>,
    private val state: FitListState,
    private val onRenameFit: (FitHandle, String) -> Unit,
    private val currentlyDisplayedFit: FitHandle?,
    private val focusRequester: FocusRequester,
    private val fitOpener: FitOpener,
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val fitHandle: FitHandle = fitHandles[index]
        // The ship type lookup is cached per fit handle, so it runs again only when this row shows
        // a different fit.
        val shipType: ShipType = remember(fitHandle) {
            IxlavikContext.eveData.shipType(fitHandle.shipTypeId)
        }

        // Only the one handle stored in the state as being renamed gets the editor, and every
        // other row stays a list item.
        if (fitHandle == state.fitHandleBeingRenamed) {
            FitNameEditor(
                fitName = fitHandle.name,
                shipType = shipType,
                modifier = Modifier.fillMaxWidth(),
                onRename = remember(onRenameFit, fitHandle) {
                    { name: String -> onRenameFit(fitHandle, name) }
                },
                onEditingFinished = remember(state) {
                    {
                        // Clearing the handle turns this row back into a list item on the next
                        // recomposition.
                        state.fitHandleBeingRenamed = null
                        // Keyboard focus goes back to the requester passed in, because the editor
                        // that held focus is removed.
                        focusRequester.requestFocus()
                    }
                },
            )
        } else {
            FitListItem(
                fitName = fitHandle.name,
                shipType = shipType,
                isCurrentlyDisplayed = fitHandle == currentlyDisplayedFit,
                modifier = Modifier
                    .fillMaxWidth()
                    .onMousePress(clickCount = ClickCount.DOUBLE, consumeEvent = true) {
                        // A plain double-click opens the fit, and this handler consumes the event.
                        fitOpener.openFitPreferCurrentWindow(fitHandle)
                    }
                    .onMousePress(keyboardModifier = KeyboardModifierMatcher.command, clickCount = ClickCount.DOUBLE) {
                        // A double-click with the command key held opens the fit in a secondary
                        // window.
                        fitOpener.openFitInSecondaryWindow(fitHandle)
                    }
                    .highlightOnHover(),
            )
        }
    }
}
