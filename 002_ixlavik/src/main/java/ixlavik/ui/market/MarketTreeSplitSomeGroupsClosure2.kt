package ixlavik.ui.market

internal object MarketTreeSplitSomeGroupsClosure2 : (VisualMarketGroup) -> Int {
	/**
	 * Same key as the first split closure, so both splits order groups alike.
	 */
	override fun invoke(group: VisualMarketGroup): Int = group.propModsSortKey()
}
