package ixlavik.utils

/**
 * An action that can be performed and reverted, in a context of type [C].
 */
interface UndoRedoAction<in C> {

    /**
     * Called with the context as receiver, so inside, [C]'s members are in scope.
     */
    suspend fun C.perform()

    suspend fun C.revert()
}

/**
 * Returns one action made of [actions]: performing it performs them in order, reverting it reverts
 * them in reverse order.
 */
fun <C> groupUndoRedoActions(actions: Collection<UndoRedoAction<C>>): UndoRedoAction<C> {
    // Copied now, so later changes to [actions] don't alter the group.
    val parts = actions.toList()
    return object : UndoRedoAction<C> {
        override suspend fun C.perform() {
            for (action in parts)
                // perform is a member extension, so it needs the action in scope and the context
                // passed explicitly.
                with(action) { this@perform.perform() }
        }

        override suspend fun C.revert() {
            // Reversed so each revert finds the state its own perform left. For A then B, revert
            // B, then A.
            for (action in parts.asReversed())
                with(action) { this@revert.revert() }
        }
    }
}

/** Returns one action that performs this action and then [other], and reverts them in reverse. */
fun <C> UndoRedoAction<C>.undoRedoTogether(other: UndoRedoAction<C>): UndoRedoAction<C> =
    groupUndoRedoActions(listOf(this, other))
