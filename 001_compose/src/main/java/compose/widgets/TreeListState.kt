/*
 * Holds the selection and expansion state of a tree list and moves the selection by walking tag
 * modifier nodes. Composed nodes register their TagModifierElement through associateNode and
 * dissociateNode, which builds elements, a map from tree node to element. selectSibling starts
 * from the selected node's element, or the earliest one registered, and applies a compose.utils
 * sibling finder with rootNodeTraverseKey. No move happens until that key is set and an attached
 * element is registered. selectedNode and expandedNodes are snapshot state, so composition reading
 * them recomposes on change.
 */
package compose.widgets

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import compose.utils.TagModifierElement
import compose.utils.TagModifierNode
import compose.utils.findFirstSibling
import compose.utils.findFollowingSibling
import compose.utils.findLastSibling
import compose.utils.findNextSibling
import compose.utils.findPrecedingSibling
import compose.utils.findPreviousSibling
import compose.utils.traverseSiblings
import compose.widgets.TreeListNode.Inner

/**
 * Both variants are data classes, so nodes with equal values are equal; the element map, the
 * expanded list and the selection all compare by that equality.
 */
sealed interface TreeListNode<out I, out L> {
    data class Inner<out I>(val value: I) : TreeListNode<I, Nothing>

    data class Leaf<out L>(val value: L) : TreeListNode<Nothing, L>
}

/**
 * Selection and expansion of a [TreeList]. Moves walk the nodes in display order; [isParentOf] tells, with the
 * candidate parent as receiver, whether it is the parent of the given node.
 */
class TreeListState<I, L>(private val isParentOf: TreeListNode<I, L>.(node: TreeListNode<I, L>) -> Boolean) {
    /**
     * Key passed to the sibling finders; while it is null every move returns false.
     */
    var rootNodeTraverseKey: String? = null

    private val selectedNodeState = mutableStateOf<TreeListNode<I, L>?>(null)
    val selectedNode: TreeListNode<I, L>? get() = selectedNodeState.value

    private val expandedNodes = mutableStateListOf<Inner<I>>()
    /**
     * A plain map rather than snapshot state: it is updated from composition and only read when
     * moving the selection.
     */
    private val elements = mutableMapOf<TreeListNode<I, L>, TagModifierElement<TreeListNode<I, L>>>()

    fun setSelectedNode(node: TreeListNode<I, L>?) {
        selectedNodeState.value = node
    }

    fun isExpanded(node: Inner<I>): Boolean = node in expandedNodes

    /**
     * The containment check keeps the list free of duplicates; the result is true only when the
     * node was actually added.
     */
    fun expand(node: Inner<I>): Boolean = node !in expandedNodes && expandedNodes.add(node)

    /**
     * False when the node was not expanded, which toggleExpanded uses to decide to expand instead.
     */
    fun collapse(node: Inner<I>): Boolean = expandedNodes.remove(node)

    fun toggleExpanded(node: Inner<I>) {
        if (!collapse(node)) expand(node)
    }

    fun associateNode(node: TreeListNode<I, L>, element: TagModifierElement<TreeListNode<I, L>>) {
        elements[node] = element
    }

    fun dissociateNode(node: TreeListNode<I, L>, element: TagModifierElement<TreeListNode<I, L>>) {
        // Removes only when the stored element is this one, so a node re-associated with a newer
        // element before the older one is dissociated keeps the newer mapping.
        if (elements[node] === element) elements.remove(node)
    }

    fun selectPrevious() = selectSibling { if (selectedNode == null) findLastSibling(it) else findPreviousSibling(it) }

    fun selectNext() = selectSibling { if (selectedNode == null) findFirstSibling(it) else findNextSibling(it) }

    fun selectFirst() = selectSibling { findFirstSibling(it) }

    fun selectLast() = selectSibling { findLastSibling(it) }

    fun selectPreviousPage(itemsInPage: Int) =
        selectSibling { if (selectedNode == null) findLastSibling(it) else findPrecedingSibling(it, itemsInPage) }

    fun selectNextPage(itemsInPage: Int) =
        selectSibling { if (selectedNode == null) findFirstSibling(it) else findFollowingSibling(it, itemsInPage) }

    /**
     * Selects the nearest node above the selected one that is its parent, or the first node if there is none.
     */
    fun selectParentOrFirst(): Boolean {
        val selected = selectedNode ?: return selectFirst()
        var parent: TreeListNode<I, L>? = null
        // Each candidate accepted by isParentOf overwrites parent, so the last one visited wins;
        // the lambda returns false on reaching the element the walk starts from, the selected one.
        return selectSibling { rootKey ->
            traverseSiblings(rootKey) { sibling ->
                if (sibling !== this && sibling.tag.isParentOf(selected)) parent = sibling.tag
                sibling !== this
            }
            // With no parent found, or a parent whose element is not registered, the move falls
            // back to the first sibling.
            parent?.let { elements[it]?.node } ?: findFirstSibling(rootKey)
        }
    }

    private fun selectSibling(find: TagModifierNode<TreeListNode<I, L>>.(rootKey: String) -> TagModifierNode<TreeListNode<I, L>>): Boolean {
        val rootKey = rootNodeTraverseKey ?: return false
        // With no selection, or a selected node whose element is gone, the walk starts from the
        // earliest registered element, since mutableMapOf keeps insertion order.
        val from = (selectedNode?.let { elements[it] } ?: elements.values.firstOrNull())?.node ?: return false
        // A detached node cannot be walked from, so the move reports no change.
        if (!from.isAttached) return false
        val target = from.find(rootKey).tag
        // False when the finder yields the node already selected, so key handlers can leave the
        // event unconsumed.
        if (target == selectedNode) return false
        selectedNodeState.value = target
        return true
    }
}
