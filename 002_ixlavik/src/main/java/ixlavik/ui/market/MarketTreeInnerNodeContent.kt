/*
 * Adapts the tree list's inner-node content slot to MarketGroupItem, passing the shared tree
 * state, the node, its nesting level and its expansion flag straight through.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable

import compose.widgets.TreeListNode
import compose.widgets.TreeListState

// Create the inner item composable
internal class MarketTreeInnerNodeContent(
	private val state: TreeListState<VisualMarketGroup, VisualMarketGroup>,
) : @Composable (TreeListNode.Inner<VisualMarketGroup>, Int, Boolean) -> Unit {
	@Composable
	override fun invoke(
		treeNode: TreeListNode.Inner<VisualMarketGroup>,
		level: Int,
		isExpanded: Boolean
	) {
		MarketGroupItem(state, treeNode, level, isExpanded)
	}
}
