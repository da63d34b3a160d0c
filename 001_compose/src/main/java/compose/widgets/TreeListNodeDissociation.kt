/*
 * Acts as a DisposableEffect result: when disposed, it asks the tree list state to dissociate the
 * node from its tag modifier element.
 */
package compose.widgets

import androidx.compose.runtime.DisposableEffectResult

import compose.utils.TagModifierElement

class TreeListNodeDissociation<I, L>(
    private val state: TreeListState<I, L>,
    private val node: TreeListNode<I, L>,
    private val nodeModifierElement: TagModifierElement<TreeListNode<I, L>>,
) : DisposableEffectResult {
    override fun dispose() {
        state.dissociateNode(node, nodeModifierElement)
    }
}
