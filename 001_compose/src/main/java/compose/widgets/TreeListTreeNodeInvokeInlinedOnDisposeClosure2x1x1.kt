package compose.widgets

import androidx.compose.runtime.DisposableEffectResult

import compose.utils.TagModifierElement

class TreeListTreeNodeInvokeInlinedOnDisposeClosure2x1x1(
    private val state: TreeListState,
    private val node: TreeListNode,
    private val nodeModifierElement: TagModifierElement,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition, undoing the association between this node and its
     * modifier element.
     */
    override fun dispose() {
        state.disassociateNode(node, nodeModifierElement)
    }
}
