/*
 * Builds a tree of visual groups from the market groups and shows it in two ways. The first is a
 * full expandable tree with keyboard selection, and the second is a small tree that is entered one
 * level at a time. visualMarketGroups walks the market groups recursively, filters items, and
 * drops groups that end up with no items. splitSomeGroups then turns a leaf group of propulsion
 * modules into one child group per size. Both trees use the same recursive structure: a
 * VisualMarketGroup with children is an inner node, and one without children is a leaf with items.
 */
package ixlavik.ui.market

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Divider
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import compose.input.onMousePress
import compose.utils.bringIntoViewWhenSelectedWithMargins
import compose.utils.focusWhenClicked
import compose.widgets.TreeList
import compose.widgets.TreeListNode
import compose.widgets.TreeListState
import compose.widgets.VerticallyScrollableBox
import compose.widgets.expandCollapseWithKeys
import compose.widgets.moveSelectionWithKeys
import compose.widgets.value
import eve.data.EveData
import eve.data.EveItemType
import eve.data.MarketGroup
import ixlavik.IxlavikContext
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.ScrollShadow

/** What the market tree shows the items of. */
interface MarketTreeGroupItem {
    /**
     * This is null when there is no market group behind the item.
     */
    val marketGroup: MarketGroup?
    val itemTypes: List<EveItemType>
}

/**
 * A group as the market tree shows it: a market group, or a part of one split by item size; it has
 * either [children] or [itemTypes].
 */
class VisualMarketGroup(
    val name: String,
    override val marketGroup: MarketGroup,
    override val itemTypes: List<EveItemType>,
    val children: List<VisualMarketGroup>,
) : MarketTreeGroupItem {

    /** The order of the groups split from one propulsion modules group: by size; 0 for the others. */
    fun propModsSortKey(): Int = PropModSize.find(name)?.groupValues?.get(1)?.toInt() ?: 0
}

/** The size at the start of propulsion modules' names, e.g. "5MN Microwarpdrive I". */
private val PropModSize = Regex("^(\\d+)MN ")

/**
 * The visual groups of [groups] and their subgroups, with the items [itemFilter] accepts; groups with
 * no such item under them are left out.
 */
internal fun visualMarketGroups(
    eveData: EveData,
    groups: List<MarketGroup>,
    itemFilter: ((EveItemType) -> Boolean)? = null,
): List<VisualMarketGroup> = groups.mapNotNull { group ->
    val children = visualMarketGroups(eveData, eveData.marketGroups.children(group), itemFilter)
    // A null itemFilter accepts every item.
    val itemTypes = eveData.marketGroups.itemTypes(group).filter { itemFilter?.invoke(it) ?: true }
    when {
        // A group with any visible subgroup becomes an inner node, and any items directly in it
        // are not kept.
        children.isNotEmpty() -> VisualMarketGroup(group.name, group, emptyList(), children)
        // Only leaf groups with at least one accepted item reach the split, so splitSomeGroups
        // never sees an empty list.
        itemTypes.isNotEmpty() -> splitSomeGroups(VisualMarketGroup(group.name, group, itemTypes, emptyList()))
        else -> null
    }
}

/** Splits a group of propulsion modules into one group per size, e.g. "1MN Afterburners". */
private fun splitSomeGroups(group: VisualMarketGroup): VisualMarketGroup {
    // The key is the matched prefix with its trailing space, for example "10MN ", or null for
    // names without a prefix.
    val bySize = group.itemTypes.groupBy { PropModSize.find(it.name)?.value }
    // If even one item has no size prefix, the group is left whole.
    if (null in bySize.keys)
        return group
    // For example, the prefixes "1MN " and "10MN " in "Afterburners" give the children "1MN
    // Afterburners" and "10MN Afterburners". A group where every item shares one size gets a
    // single child.
    val children = bySize.map { (size, itemTypes) ->
        VisualMarketGroup("$size${group.name}", group.marketGroup, itemTypes, emptyList())
    }
    return VisualMarketGroup(group.name, group.marketGroup, emptyList(), children.sortedBy(MarketTreeSplitGroupSortKey))
}

/**
 * Groups without children become leaves, and groups with children become inner nodes.
 */
private fun VisualMarketGroup.treeNode(): TreeListNode<VisualMarketGroup, VisualMarketGroup> =
    if (children.isEmpty()) TreeListNode.Leaf(this) else TreeListNode.Inner(this)

/** The tree of the market groups; selecting a group with items reports it. */
@Composable
fun MarketTree(
    onMarketGroupItemSelect: (MarketTreeGroupItem) -> Unit,
    modifier: Modifier,
) {
    val eveData = IxlavikContext.eveData
    // The top-level nodes are rebuilt only when eveData changes.
    val topLevelNodes = remember(eveData) {
        visualMarketGroups(eveData, eveData.marketGroups.rootGroups).map { it.treeNode() }
    }
    val state = remember {
        // The state is remembered without keys, so it survives changes of eveData. The lambda
        // checks whether a node's group is among the children of the receiver's group.
        TreeListState<VisualMarketGroup, VisualMarketGroup> { node -> node.value in value.children }
    }
    LaunchedEffect(state.selectedNode) {
        // This restarts on every change of the selected node, cancelling the previous run.
        MarketTreeSelectedLeafReporter(state, onMarketGroupItemSelect)(this)
    }
    // The scroll shadow and the tree share the box's scrollState, so the shadow follows the tree's
    // scrolling.
    VerticallyScrollableBox(modifier.fillMaxHeight()) {
        ScrollShadow(scrollState, top = true, bottom = true)
        TreeList(
            state,
            topLevelNodes = topLevelNodes,
            childrenOf = { group -> group.children.map { it.treeNode() } },
            innerContent = { node, level, isExpanded -> MarketTreeInnerNodeContent(state)(node, level, isExpanded) },
            leafContent = { node, level -> MarketTreeLeafNodeContent(state)(node, level) },
            modifier = Modifier
                .focusWhenClicked()
                .moveSelectionWithKeys(state)
                .expandCollapseWithKeys(state)
                .verticalScroll(scrollState)
        )
    }
}

/** A row of the market tree; a press selects it and opens or closes a group with subgroups. */
@Composable
fun MarketGroupItem(
    state: TreeListState<VisualMarketGroup, VisualMarketGroup>,
    treeNode: TreeListNode<VisualMarketGroup, VisualMarketGroup>,
    level: Int,
    isExpanded: Boolean,
) {
    // onMousePress comes before padding, so a press anywhere in the row counts, including the
    // indent.
    Row(
        Modifier
            .fillMaxWidth()
            .height(IxlavikTheme.sizes.marketTreeItemHeight)
            .bringIntoViewWhenSelectedWithMargins()
            .onMousePress {
                // The node is selected first, and only inner nodes are then toggled, so pressing a
                // leaf never changes expansion.
                state.setSelectedNode(treeNode)
                if (treeNode is TreeListNode.Inner)
                    state.toggleExpanded(treeNode)
            }
            .padding(start = IxlavikTheme.spacing.small + 20.dp * level, end = IxlavikTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xxsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 16.dp box is kept for leaves too, so icons and names line up across levels.
        Box(Modifier.size(16.dp)) {
            if (treeNode is TreeListNode.Inner)
                Icons.TreeListExpandCollapse(isExpanded, Modifier.fillMaxSize())
        }
        // The indent is small spacing plus 20.dp per level; for example, level 2 starts at small +
        // 40.dp.
        Icons.MarketGroup(treeNode.value.marketGroup, Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize))
        Text(treeNode.value.name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

/** The items of [marketGroupItem] above the info of the chosen item. */
@Composable
internal fun BoxScope.marketGroupItemDetails(marketGroupItem: MarketTreeGroupItem?) =
    MarketGroupItemDetailsContent(mutableStateOf(marketGroupItem))(this)

/**
 * The subgroups of [marketGroup], entered by a click, down to the items, with a row going back up;
 * only items [itemFilter] accepts are shown.
 */
@Composable
fun MiniMarketTree(
    marketGroup: MarketGroup,
    itemFilter: ((EveItemType) -> Boolean)? = null,
    onItemPressed: (EveItemType) -> Unit,
    modifier: Modifier = Modifier,
) {
    val eveData = IxlavikContext.eveData
    // This is recomputed when marketGroup or itemFilter changes. When no item under marketGroup
    // passes the filter, the tree shows nothing.
    val rootGroup = remember(marketGroup, itemFilter) {
        visualMarketGroups(eveData, listOf(marketGroup), itemFilter).firstOrNull()
    } ?: return
    // This holds the group whose children are listed, with null meaning the root. Because it is
    // keyed on rootGroup, a new root starts at the top.
    val displayedGroupsParent = remember(rootGroup) { mutableStateOf<VisualMarketGroup?>(null) }
    val currentDisplayedGroup = displayedGroupsParent.value ?: rootGroup
    Column(modifier) {
        // The back row appears only below the root. If parentOf returns the root, the back row
        // disappears on the next recomposition; if it returns null, the view falls back to the
        // root.
        if (currentDisplayedGroup != rootGroup) {
            MiniMarketTreeRow(currentDisplayedGroup.name, { displayedGroupsParent.value = rootGroup.parentOf(currentDisplayedGroup) }) {
                Icons.TreeListExpandCollapse(true, it)
            }
            Divider()
        }
        VerticallyScrollableBox {
            MiniMarketTreeScrollableContent(
                Modifier.fillMaxWidth(),
                currentDisplayedGroup.children,
                currentDisplayedGroup,
                onItemPressed,
                displayedGroupsParent
            )(this)
        }
    }
}

/**
 * This is a depth-first search for the group whose children contain group. The class does not
 * override equals, so the match is by reference, and the result is null when group is not under
 * this.
 */
private fun VisualMarketGroup.parentOf(group: VisualMarketGroup): VisualMarketGroup? =
    if (group in children) this else children.firstNotNullOfOrNull { it.parentOf(group) }

@Composable
internal fun MiniMarketTreeGroups(groups: List<VisualMarketGroup>, onGroupClicked: (VisualMarketGroup) -> Unit) {
    // Each subgroup row hands its group to onGroupClicked, which decides where to go.
    for (group in groups) {
        MiniMarketTreeRow(group.name, { onGroupClicked(group) }) { Icons.MarketGroup(group.marketGroup, it) }
    }
}

@Composable
internal fun MiniMarketTreeEveItemTypes(itemTypes: List<EveItemType>, onItemPressed: (EveItemType) -> Unit) {
    for (itemType in itemTypes) {
        MiniMarketTreeRow(itemType.name, { onItemPressed(itemType) }) { Icons.EveItemType(itemType, it) }
    }
}

/**
 * clickable comes before height and padding, so the whole row, padding included, responds to
 * clicks.
 */
@Composable
private fun MiniMarketTreeRow(name: String, onClick: () -> Unit, icon: @Composable (Modifier) -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .height(IxlavikTheme.sizes.marketTreeItemHeight)
            .padding(horizontal = IxlavikTheme.spacing.small),
        horizontalArrangement = Arrangement.spacedBy(IxlavikTheme.spacing.xsmall),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        icon(Modifier.size(IxlavikTheme.sizes.marketTreeItemIconSize))
        Text(name, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
