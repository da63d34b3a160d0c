package compose.utils

import androidx.compose.ui.Modifier
import androidx.compose.ui.node.ModifierNodeElement
import androidx.compose.ui.node.TraversableNode

/**
 * A node found by its [traverseKey] when traversing the modifier tree, carrying a [tag].
 */
class TagModifierNode<T>(override val traverseKey: Any, var tag: T) : Modifier.Node(), TraversableNode

/**
 * Places a [TagModifierNode]; [node] is the one it created or last updated.
 */
class TagModifierElement<T>(val traverseKey: String, val tag: T) : ModifierNodeElement<TagModifierNode<T>>() {
    var node: TagModifierNode<T>? = null

    /**
     * The created node is remembered on the element, like the one passed to update.
     */
    override fun create() = TagModifierNode(traverseKey, tag).also { node = it }

    override fun update(node: TagModifierNode<T>) {
        node.tag = tag
        this.node = node
    }

    /**
     * Compose calls update only when the new element is not equal to the old one, so equality
     * covers both the key and the tag.
     */
    override fun equals(other: Any?) = other is TagModifierElement<*> && other.traverseKey == traverseKey && other.tag == tag

    /**
     * A null tag hashes to 0 through Kotlin's nullable hashCode.
     */
    override fun hashCode() = 31 * traverseKey.hashCode() + tag.hashCode()
}
