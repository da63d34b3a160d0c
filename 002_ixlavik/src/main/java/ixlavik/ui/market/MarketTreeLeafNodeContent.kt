/*
 * Adapts the tree list's leaf content slot to MarketGroupItem, reusing the same row composable as
 * inner nodes.
 */
package ixlavik.ui.market

import androidx.compose.runtime.Composable

import compose.widgets.TreeListNode
import compose.widgets.TreeListState

// Create the leaf item composable
internal class MarketTreeLeafNodeContent(
	private val state: TreeListState<VisualMarketGroup, VisualMarketGroup>,
) : @Composable (TreeListNode.Leaf<VisualMarketGroup>, Int) -> Unit {
	@Composable
	override fun invoke(
		treeNode: TreeListNode.Leaf<VisualMarketGroup>,
		level: Int
	) {
		// Leaves have no children to show, so the expansion flag is always false.
		MarketGroupItem(state, treeNode, level, false)
	}
}
