/*
 * Maps a market group to an integer sort key by delegating to propModsSortKey.
 */
package ixlavik.ui.market

internal object MarketTreeSplitGroupSortKey : (VisualMarketGroup) -> Int {
	override fun invoke(group: VisualMarketGroup): Int = group.propModsSortKey()
}
