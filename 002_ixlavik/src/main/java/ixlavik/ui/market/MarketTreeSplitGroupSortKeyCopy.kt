package ixlavik.ui.market

/**
 * Gives every group the same key as MarketTreeSplitGroupSortKey.
 */
internal object MarketTreeSplitGroupSortKeyCopy : (VisualMarketGroup) -> Int {
	/**
	 * Same key as [MarketTreeSplitGroupSortKey], so both splits order groups alike.
	 */
	override fun invoke(group: VisualMarketGroup): Int = group.propModsSortKey()
}
