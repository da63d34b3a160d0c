package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.utils.UndoRedoAction
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * The fit shown in the fit editor.
 */
val LocalFit: ProvidableCompositionLocal<Fit> = staticCompositionLocalOf { error("No fit provided") }

/**
 * The undo/redo queue of the fit shown in the fit editor.
 */
val LocalFitEditorUndoRedoQueue: ProvidableCompositionLocal<FitEditorUndoRedoQueue> =
    staticCompositionLocalOf { error("No fit editor undo/redo queue provided") }

/**
 * What the fit editor keeps of a fit while the program runs, so that showing the fit again keeps its edit history
 * and its selected row.
 */
class FitEditorSavedFitState {
    /**
     * The queue and selection live as long as this object, so showing the fit again reuses the
     * same history and selected row.
     */
    val undoRedoQueue = FitEditorUndoRedoQueue()
    val selectionModel = SlotSelectionModel()
}

/**
 * The context in which fit edits are performed and reverted.
 */
class FitEditorUndoRedoContext internal constructor() {

    /**
     * Whether the last edit asked the carousel showing the changed item to animate the change.
     */
    var animateCarousel: Boolean = false
        /**
         * Set only by edits run through the queue, which resets it to false before each task.
         */
        internal set
}

/**
 * An edit of a fit that can be undone: [revertEdit] exactly undoes [performEdit]; both may be replayed any number of
 * times. Each runs in the engine and the fits are saved after it.
 */
interface FitEditingAction : UndoRedoAction<FitEditorUndoRedoContext> {

    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.performEdit()

    context(FitEditorUndoRedoContext)
    fun FittingEngine.ModificationScope.revertEdit()

    /**
     * The edit and the save of the fits run in one modifyAndSave call, so every perform, undo or
     * redo is saved.
     */
    override suspend fun FitEditorUndoRedoContext.perform() {
        IxlavikContext.fits.modifyAndSave { performEdit() }
    }

    override suspend fun FitEditorUndoRedoContext.revert() {
        IxlavikContext.fits.modifyAndSave { revertEdit() }
    }
}

/**
 * One action made of [actions], performed in one engine modification in order, and reverted in reverse order.
 */
fun compositeFitEditingAction(actions: List<FitEditingAction>): FitEditingAction = object : FitEditingAction {
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() {
        // Every sub-action runs in the same ModificationScope, so the whole list is one engine
        // modification.
        for (action in actions)
            with(action) { performEdit() }
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() {
        // Reversed, so an action that relies on an earlier one in the list is undone before that
        // earlier one.
        for (action in actions.asReversed())
            with(action) { revertEdit() }
    }
}

/**
 * This action, making the carousel of the changed item animate the change when [trigger] is true.
 */
fun FitEditingAction.withCarouselAnimation(trigger: Boolean): FitEditingAction {
    // With a false trigger the action is returned as is, with no wrapper.
    if (!trigger)
        return this
    val action = this
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            // Set before the wrapped edit. It stays true until the queue resets it at the start of
            // the next task.
            animateCarousel = true
            with(action) { performEdit() }
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            animateCarousel = true
            with(action) { revertEdit() }
        }
    }
}

/**
 * The edits of one fit, with their undo and redo. Edits are requested from UI events and run one at a time, in the
 * order they were requested.
 */
class FitEditorUndoRedoQueue {

    private val context = FitEditorUndoRedoContext()

    private val undoStack = mutableListOf<UndoRedoAction<FitEditorUndoRedoContext>>()

    private val redoStack = mutableListOf<UndoRedoAction<FitEditorUndoRedoContext>>()

    /**
     * Unlimited capacity, so trySend never fails for lack of room and no requested edit is
     * dropped.
     */
    private val tasks = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    init {
        // A single coroutine drains the channel, so tasks run one at a time in send order and the
        // stacks are only touched from it.
        CoroutineScope(SupervisorJob() + Dispatchers.Default).launch {
            for (task in tasks) {
                // Reset per task, so animateCarousel reflects only the edit that ran last.
                context.animateCarousel = false
                // A failing task is logged and the loop moves on to the next one.
                runCatching { task() }.onFailure { it.printStackTrace() }
            }
        }
    }

    /**
     * Whether the last edit asked for the carousel to animate.
     */
    val animateCarousel: Boolean get() = context.animateCarousel

    /**
     * Performs [action] and puts it on top of the undo stack; the redo stack is cleared.
     */
    fun performAndAppend(action: UndoRedoAction<FitEditorUndoRedoContext>) {
        tasks.trySend {
            with(action) { context.perform() }
            // Reached only if perform returned normally; a throwing edit leaves both stacks as
            // they were.
            undoStack.add(action)
            redoStack.clear()
        }
    }

    /**
     * Reverts the last performed action, if any.
     */
    fun undo() {
        tasks.trySend {
            // On an empty undo stack the task does nothing.
            undoStack.removeLastOrNull()?.let {
                with(it) { context.revert() }
                // Pushed only after the revert returned normally.
                redoStack.add(it)
            }
        }
    }

    /**
     * Performs again the last reverted action, if any.
     */
    fun redo() {
        tasks.trySend {
            // On an empty redo stack the task does nothing.
            redoStack.removeLastOrNull()?.let {
                with(it) { context.perform() }
                undoStack.add(it)
            }
        }
    }
}

/**
 * The actions of one slot row; [stale] becomes true when the row's item is removed by them, so that actions invoked
 * later by the gone row do nothing.
 */
class SlotActionsScope {

    /**
     * Held in Compose state, so rows that read it recompose when it changes.
     */
    var stale: Boolean by mutableStateOf(false)
        private set

    /**
     * Marks these actions stale; its revert marks them fresh again.
     */
    fun markStaleAction(): FitEditingAction = object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() {
            stale = true
        }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() {
            stale = false
        }
    }
}

/**
 * A new scope, with stale back to false, is made when the fit, slot index or queue changes.
 */
@Composable
fun <T> rememberSlotActions(
    fit: Fit,
    slotIndex: Int,
    undoRedoQueue: FitEditorUndoRedoQueue,
    create: SlotActionsScope.() -> T
): T = remember(fit, slotIndex, undoRedoQueue) { SlotActionsScope().create() }
