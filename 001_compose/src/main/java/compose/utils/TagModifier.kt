/*
 * Walks the siblings of a TagModifierNode by finding the nearest ancestor with a given traverse
 * key and visiting that ancestor's children that share this node's traverseKey, in traversal
 * order. Each finder passes traverseSiblings a lambda that records the current sibling and returns
 * true to continue or false to stop. generateTraverseKey builds keys with a random suffix.
 */
package compose.utils

import androidx.compose.ui.node.findNearestAncestor
import androidx.compose.ui.node.traverseChildren
import kotlin.collections.ArrayDeque
import kotlin.random.Random

private val CharPool: List<Char> = ('a'..'z') + ('A'..'Z') + ('0'..'9')

public fun <T> TagModifierNode<T>.traverseSiblings(
    parentTraverseKey: Any,
    block: (TagModifierNode<T>) -> Boolean
) {
    // Throws IllegalStateException when no ancestor matches parentTraverseKey.
    val parent = checkNotNull(findNearestAncestor(parentTraverseKey)) { "No matching ancestor found" }
    parent.traverseChildren(traverseKey) { child ->
        @Suppress("UNCHECKED_CAST")
        block(child as TagModifierNode<T>)
    }
}

public fun <T> TagModifierNode<T>.findPrecedingSibling(parentTraverseKey: Any, count: Int): TagModifierNode<T> {
    // Keeps a sliding window of the last count + 1 siblings up to and including this node
    val deque = ArrayDeque<TagModifierNode<T>>()
    traverseSiblings(parentTraverseKey) { sibling ->
        deque.addLast(sibling)
        // With count 2, siblings A, B, C, D and this = D, the window ends as B, C, D and B is
        // returned; with fewer than count earlier siblings the first sibling comes back, and count
        // 0 returns this.
        if (deque.size > count + 1) {
            deque.removeFirst()
        }
        sibling != this
    }
    return deque.first()
}

public fun <T> TagModifierNode<T>.findPreviousSibling(parentTraverseKey: Any): TagModifierNode<T> {
    return findPrecedingSibling(parentTraverseKey, 1)
}

public fun <T> TagModifierNode<T>.findFollowingSibling(parentTraverseKey: Any, count: Int): TagModifierNode<T> {
    var result: TagModifierNode<T>? = null
    // Starts counting down once this node is reached; stops at the count-th sibling after it
    var remainingCount = -1
    traverseSiblings(parentTraverseKey) { sibling ->
        result = sibling
        // Before this node is reached the counter only drops below -1, so it cannot hit zero
        // early; with count 2, siblings A to E and this = B, C brings it to 0 and D stops the
        // walk, so D is returned, or the last sibling if they run out.
        when {
            sibling == this -> {
                remainingCount = count - 1
                true
            }
            remainingCount == 0 -> false
            else -> {
                remainingCount--
                true
            }
        }
    }
    return result!!
}

public fun <T> TagModifierNode<T>.findNextSibling(parentTraverseKey: Any): TagModifierNode<T> {
    return findFollowingSibling(parentTraverseKey, 1)
}

public fun <T> TagModifierNode<T>.findFirstSibling(parentTraverseKey: Any): TagModifierNode<T> {
    var result: TagModifierNode<T>? = null
    traverseSiblings(parentTraverseKey) { sibling ->
        result = sibling
        false
    }
    return result!!
}

public fun <T> TagModifierNode<T>.findLastSibling(parentTraverseKey: Any): TagModifierNode<T> {
    var result: TagModifierNode<T>? = null
    traverseSiblings(parentTraverseKey) { sibling ->
        result = sibling
        true
    }
    return result!!
}

public fun generateTraverseKey(prefix: String): String {
    // Appends ten characters drawn at random from the 62 letters and digits in CharPool.
    return prefix + (1..10).map { CharPool[Random.nextInt(0, CharPool.size)] }.joinToString("")
}
