/*
 * Renders a tree of inner and leaf nodes as one Column and connects it to a TreeListState.
 * TreeList creates two traverse keys once, tags the Column with the root key and stores that key
 * in the state. TreeListItems and TreeNode then recurse level by level, going into inner nodes
 * only while they are expanded. Each composed node is tagged with the child key and registered
 * with the state until it leaves composition. Two modifier extensions map arrow, Home, End and
 * paging keys onto the state's selection, expand and collapse calls.
 */
package compose.widgets

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.MaterialTheme
import androidx.compose.material.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import compose.input.onKeyShortcut
import compose.utils.SelectableBox
import compose.utils.TagModifierElement
import compose.utils.generateTraverseKey
import compose.widgets.TreeListNode.Inner
import compose.widgets.TreeListNode.Leaf

private const val ROOT_NODE_TRAVERSE_KEY_PREFIX = "compose.widgets.TREELIST_PARENT_NODE_KEY"
private const val CHILD_NODE_TRAVERSE_KEY_PREFIX = "compose.widgets.TREELIST_NODE_KEY"

/**
 * The first key tags the root Column and the second tags every node, so one call per TreeList
 * yields both.
 */
private fun generateTraverseKeys(): Pair<String, String> =
    Pair(
        generateTraverseKey(ROOT_NODE_TRAVERSE_KEY_PREFIX),
        generateTraverseKey(CHILD_NODE_TRAVERSE_KEY_PREFIX)
    )

private fun TreeListRootModifierElement(traverseKey: String) = TagModifierElement(traverseKey, Unit)

@Composable
fun <I, L> TreeList(
    state: TreeListState<I, L>,
    topLevelNodes: List<TreeListNode<I, L>>,
    childrenOf: (I) -> List<TreeListNode<I, L>>,
    innerContent: @Composable (node: Inner<I>, level: Int, isExpanded: Boolean) -> Unit,
    leafContent: @Composable (node: Leaf<L>, level: Int) -> Unit,
    selectedBackgroundColor: Color = MaterialTheme.colors.secondary,
    selectedContentColor: Color = contentColorFor(selectedBackgroundColor),
    modifier: Modifier = Modifier
) {
    // remember has no keys, so the keys are generated, and state.rootNodeTraverseKey is set, only
    // on the first composition of this TreeList. Later recompositions reuse them.
    val traverseKeys = remember { generateTraverseKeys().also { state.rootNodeTraverseKey = it.first } }
    val (rootNodeTraverseKey, nodeTraverseKey) = traverseKeys

    Column(
        modifier
            .then(TreeListRootModifierElement(rootNodeTraverseKey)),
    ) {
        TreeListItems(0, state, topLevelNodes, childrenOf, innerContent, leafContent, selectedBackgroundColor, selectedContentColor, nodeTraverseKey)
    }
}

@Composable
private fun <I, L> ColumnScope.TreeListItems(
    level: Int,
    state: TreeListState<I, L>,
    nodes: List<TreeListNode<I, L>>,
    childrenOf: (I) -> List<TreeListNode<I, L>>,
    innerContent: @Composable (node: Inner<I>, level: Int, isExpanded: Boolean) -> Unit,
    leafContent: @Composable (node: Leaf<L>, level: Int) -> Unit,
    selectedBackgroundColor: Color = MaterialTheme.colors.secondary,
    selectedContentColor: Color = contentColorFor(selectedBackgroundColor),
    nodeTraverseKey: String
) {
    for (node in nodes) {
        // Keying by node keeps each node's remembered values and effects attached to that node
        // rather than to its position when the list is reordered or grows.
        key(node) {
            TreeNode(node, level, state, childrenOf, innerContent, leafContent, selectedBackgroundColor, selectedContentColor, nodeTraverseKey)
        }
    }
}

@Composable
private fun <I, L> ColumnScope.TreeNode(
    node: TreeListNode<I, L>,
    level: Int,
    state: TreeListState<I, L>,
    childrenOf: (I) -> List<TreeListNode<I, L>>,
    innerContent: @Composable (node: Inner<I>, level: Int, isExpanded: Boolean) -> Unit,
    leafContent: @Composable (node: Leaf<L>, level: Int) -> Unit,
    selectedBackgroundColor: Color,
    selectedContentColor: Color,
    nodeTraverseKey: String
) {
    // derivedStateOf makes only nodes whose selected flag actually flips recompose. For example,
    // moving the selection from A to B touches A and B alone.
    val isSelected by remember(node, state) { derivedStateOf { state.selectedNode == node } }

    // This is always false for a leaf, so leaves never render children.
    val isExpanded by remember(node, state) { derivedStateOf { node is TreeListNode.Inner && state.isExpanded(node) } }
    val nodeModifierElement = remember(node) { TagModifierElement(nodeTraverseKey, node) }

    SelectableBox(
        isSelected,
        selectedBackgroundColor,
        selectedContentColor,
        Modifier.then(nodeModifierElement)
    ) {
        when (node) {
            is Leaf<L> -> leafContent.invoke(node, level)
            is Inner<I> -> innerContent.invoke(node, level, isExpanded)
        }
    }

    // Collapsing a parent removes its children from composition, and onDispose then dissociates
    // each of them. When the keys change, the old pair is dissociated before the new one is
    // associated.
    DisposableEffect(state, node, nodeModifierElement) {
        state.associateNode(node, nodeModifierElement)
        onDispose { state.dissociateNode(node, nodeModifierElement) }
    }

    if (isExpanded) {
        // The remembered list is reused until childrenOf or node changes. It is dropped when the
        // node collapses, so re-expanding calls childrenOf again.
        val children = remember(childrenOf, node) { childrenOf.invoke((node as Inner).value) }

        // Children follow their parent in the same Column with level + 1 passed to the content
        // lambdas, so the tree is laid out as a flat list.
        TreeListItems(level + 1, state, children, childrenOf, innerContent, leafContent, selectedBackgroundColor, selectedContentColor, nodeTraverseKey)
    }
}

val <T> TreeListNode<out T, out T>.value
    get() = when (this) {
        is TreeListNode.Inner<T> -> value
        is TreeListNode.Leaf<T> -> value
    }

fun <I, L> Modifier.moveSelectionWithKeys(
    state: TreeListState<I, L>,
    itemsInPage: (() -> Int)? = null,
    onPreview: Boolean = false,
): Modifier =
    onKeyShortcut(Key.DirectionUp, onPreview = onPreview) { state.selectPrevious() }
        .onKeyShortcut(Key.DirectionDown, onPreview = onPreview) { state.selectNext() }
        .onKeyShortcut(Key.MoveHome, onPreview = onPreview) { state.selectFirst() }
        .onKeyShortcut(Key.MoveEnd, onPreview = onPreview) { state.selectLast() }
        // An expanded inner node is left unconsumed so that collapsing can handle the key
        .onKeyShortcut(Key.DirectionLeft, onPreview = onPreview) {
            state.selectedNode?.also {
                // With no selection the block is skipped and consumeEvent is not set here. For
                // example, Left on an expanded inner node stays unconsumed so
                // expandCollapseWithKeys can collapse it. A second Left then finds it collapsed
                // and moves to its parent.
                consumeEvent = false
                if (it is TreeListNode.Leaf || !state.isExpanded(it as TreeListNode.Inner)) {
                    state.selectParentOrFirst()
                    consumeEvent = true
                }
            }
        }
        // A collapsed inner node is left unconsumed so that expanding can handle the key
        .onKeyShortcut(Key.DirectionRight, onPreview = onPreview) {
            state.selectedNode?.also {
                // A collapsed inner node falls through so expanding can open it. Once it is
                // expanded, a further Right calls selectNext.
                consumeEvent = false
                if (it is TreeListNode.Leaf || state.isExpanded(it as TreeListNode.Inner)) {
                    state.selectNext()
                    consumeEvent = true
                }
            }
        }
        .then(itemsInPage?.let {
            Modifier
                .onKeyShortcut(Key.PageUp, onPreview = onPreview) { state.selectPreviousPage(itemsInPage()) }
                .onKeyShortcut(Key.PageDown, onPreview = onPreview) { state.selectNextPage(itemsInPage()) }
        } ?: Modifier)

fun <I, L> Modifier.expandCollapseWithKeys(
    state: TreeListState<I, L>,
    onPreview: Boolean = false,
): Modifier =
    onKeyShortcut(Key.DirectionLeft, onPreview = onPreview) {
        // consumeEvent takes collapse's result, so a Left that collapses nothing stays unconsumed
        // for other handlers.
        consumeEvent = false
        (state.selectedNode as? TreeListNode.Inner<I>)?.also { consumeEvent = state.collapse(it) }
    }
        .onKeyShortcut(Key.DirectionRight, onPreview = onPreview) {
            // Likewise, a Right that expands nothing stays unconsumed.
            consumeEvent = false
            (state.selectedNode as? TreeListNode.Inner<I>)?.also { consumeEvent = state.expand(it) }
        }
