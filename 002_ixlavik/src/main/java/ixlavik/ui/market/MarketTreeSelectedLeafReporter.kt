/*
 * Suspend callback that reads the tree state's current selection and reports its value to a
 * listener only when the selection is a leaf.
 */
package ixlavik.ui.market

import compose.widgets.TreeListNode
import compose.widgets.TreeListState

import kotlinx.coroutines.CoroutineScope

internal class MarketTreeSelectedLeafReporter(
	private val state: TreeListState<VisualMarketGroup, VisualMarketGroup>,
	private val onLeafMarketGroupSelected: (MarketTreeGroupItem) -> Unit,
) : suspend (CoroutineScope) -> Unit {
	override suspend fun invoke(coroutineScope: CoroutineScope) {
		val selected = state.selectedNode
		// A null selection or an inner-node selection reports nothing.
		if (selected is TreeListNode.Leaf) {
			onLeafMarketGroupSelected(selected.value)
		}
	}
}
