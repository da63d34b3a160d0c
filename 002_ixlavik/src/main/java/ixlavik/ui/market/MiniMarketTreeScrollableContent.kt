/*
 * Draws the scrollable body of a compact market tree: a scroll shadow over a column that lists
 * either the subgroups at the current level or, when there are none, the item types of
 * currentDisplayedGroup. Clicking a subgroup writes it into displayedGroupsParent, mutable state
 * shared with the caller. Clicking an item forwards it to onItemPressed.
 */
package ixlavik.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import compose.widgets.VerticallyScrollableBoxScope

import eve.data.EveItemType

import ixlavik.ui.widgets.ScrollShadow

internal class MiniMarketTreeScrollableContent(
	private val modifier: Modifier,
	private val displayedGroups: List<VisualMarketGroup>,
	private val currentDisplayedGroup: VisualMarketGroup?,
	private val onItemPressed: (EveItemType) -> Unit,
	private val displayedGroupsParent: MutableState<VisualMarketGroup?>,
) {
	@Composable
	operator fun invoke(scope: VerticallyScrollableBoxScope) {
		// The shadow and the column use the same scrollState, so the shadow follows the column's
		// scroll position.
		scope.ScrollShadow(scope.scrollState, true)
		Column(
			modifier = modifier.verticalScroll(scope.scrollState),
			verticalArrangement = Arrangement.Top,
			horizontalAlignment = Alignment.Start,
		) {
			if (displayedGroups.isEmpty()) {
				// Show items within current group
				val itemTypes = remember(currentDisplayedGroup) {
					// currentDisplayedGroup must be non-null whenever displayedGroups is empty, or
					// !! throws. The sorted list is recomputed only when the group changes.
					currentDisplayedGroup!!.itemTypes.sortedForDisplay(currentDisplayedGroup.marketGroup)
				}
				// Keyed on onItemPressed, so the wrapper lambda keeps its identity across
				// recompositions until the callback changes.
				val onItemAdded = remember(onItemPressed) { { it: EveItemType -> onItemPressed(it) } }
				MiniMarketTreeEveItemTypes(itemTypes, onItemAdded)
			} else {
				// Show subgroups
				val onGroupClicked = remember(displayedGroupsParent) { { it: VisualMarketGroup -> displayedGroupsParent.value = it } }
				MiniMarketTreeGroups(displayedGroups, onGroupClicked)
			}
		}
	}
}
