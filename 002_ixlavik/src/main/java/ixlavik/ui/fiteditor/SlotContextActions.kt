/*
 * Bundles each slot row action as a context menu item plus its key shortcuts. The companion builds
 * the standard actions, most of them editing the clipboard or running a change through the
 * undo/redo queue. MenuItem draws one action in a menu, and toModifier makes the same actions
 * answer their shortcuts, so the menu and the keyboard run the same action lambdas.
 * FitEditorKeyShortcuts holds the shortcut lists those actions use. The functions at the end turn
 * the names of boosters and subsystems into clipboard text and read them back.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import compose.input.KeyShortcut
import compose.input.KeyboardModifierMatcher
import compose.input.onKeyShortcut
import eve.data.BoosterType
import eve.data.EveItemType
import eve.data.SubsystemType
import ixlavik.IxlavikContext
import ixlavik.IxlavikWindowManager
import ixlavik.fitting.Booster
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Subsystem
import ixlavik.ui.Icons
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * An action of a slot row: an item of its context menu, run also by its [shortcuts].
 */
class SlotContextAction(
    val displayName: String,
    val enabled: Boolean = true,
    val icon: (@Composable () -> Unit)? = null,
    shortcuts: List<KeyShortcut>? = null,
    val action: () -> Unit,
) {
    /**
     * A null list becomes empty, so toModifier and MenuItem can check isNotEmpty and firstOrNull
     * with no null checks.
     */
    val shortcuts: List<KeyShortcut> = shortcuts ?: emptyList()

    companion object {

        fun showInfo(windowManager: IxlavikWindowManager, item: EveItem<*>) =
            SlotContextAction("Show Info", icon = { Icons.Info() }) { windowManager.showItemInfoWindow(item) }

        /**
         * Shown as a separator line.
         */
        val separator = SlotContextAction("") { }

        fun cutToClipboard(clipboardManager: ClipboardManager, clear: () -> Unit, clipboardText: () -> String) =
            SlotContextAction("Cut", icon = { Icons.Cut() }, shortcuts = FitEditorKeyShortcuts.cut) {
                // The text is read before clear runs, so clipboardText can still see the item that
                // clear removes; swapping these two lines would copy after the removal.
                clipboardManager.setText(AnnotatedString(clipboardText()))
                clear()
            }

        fun copyToClipboard(clipboardManager: ClipboardManager, clipboardText: () -> String) =
            SlotContextAction("Copy", icon = { Icons.Copy() }, shortcuts = FitEditorKeyShortcuts.copy) {
                clipboardManager.setText(AnnotatedString(clipboardText()))
            }

        /**
         * Parses the clipboard's text and gives the result, unless null, to [onPasted].
         */
        fun <T> pasteFromClipboard(clipboardManager: ClipboardManager, parse: suspend (String) -> T?, onPasted: (T) -> Unit) =
            SlotContextAction("Paste", icon = { Icons.Paste() }, shortcuts = FitEditorKeyShortcuts.paste) {
                // With no text on the clipboard, nothing is launched and the paste does nothing.
                val text = clipboardManager.getText()?.text ?: return@SlotContextAction
                // Parsing runs on a Default-dispatcher coroutine, not the UI thread, and onPasted
                // is called from that coroutine; a null parse result pastes nothing.
                CoroutineScope(Dispatchers.Default).launch {
                    parse(text)?.let(onPasted)
                }
            }

        fun clear(clear: () -> Unit) =
            SlotContextAction("Remove", icon = { Icons.Delete() }, shortcuts = FitEditorKeyShortcuts.clear, action = clear)

        fun toggleEnabledState(toggle: () -> Unit) =
            SlotContextAction("Toggle Enabled", shortcuts = FitEditorKeyShortcuts.toggleEnabled, action = toggle)

        fun addToCargo(undoRedoQueue: FitEditorUndoRedoQueue, fit: Fit, itemType: EveItemType) =
            SlotContextAction("Add to Cargo", icon = { Icons.AddToCargo() }) {
                // Adds exactly one item through the undo/redo queue, so it can be undone like any
                // other edit.
                undoRedoQueue.performAndAppend(addCargoItemAction(fit, itemType, 1))
            }
    }
}

/**
 * Adds [amount] items of [itemType] to the fit's cargo: to its stack of that type if it has one, else as a new stack.
 */
fun addCargoItemAction(fit: Fit, itemType: EveItemType, amount: Int): FitEditingAction = object : FitEditingAction {
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() {
        // An existing stack grows instead of a second stack being made; for example, a stack of 3
        // and an amount of 2 gives 5.
        val stack = fit.cargohold.contents.find { it.type == itemType }
        if (stack == null)
            addCargoItem(fit, itemType, amount)
        else
            setAmount(stack, stack.amount + amount)
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() {
        // Uses first, which throws if the fit has no stack of that type; this relies on
        // performEdit having made or grown one.
        val stack = fit.cargohold.contents.first { it.type == itemType }
        // A stack of 5 reverted by 2 becomes 3; a stack of 2 reverted by 2 is removed, so a stack
        // that performEdit created disappears again.
        if (stack.amount <= amount)
            removeCargoItem(fit, stack)
        else
            setAmount(stack, stack.amount - amount)
    }
}

/**
 * The menu item of [contextAction]; [hasKeyShortcuts] reserves room for a shortcut, keeping the menu aligned.
 */
@Composable
fun ColumnScope.MenuItem(contextAction: SlotContextAction, hasKeyShortcuts: Boolean, closeMenu: () -> Unit) {
    // Only the first shortcut is shown in the menu, although toModifier binds all of them.
    ixlavik.ui.widgets.MenuItem(
        text = contextAction.displayName,
        enabled = contextAction.enabled,
        icon = contextAction.icon,
        keyShortcut = contextAction.shortcuts.firstOrNull(),
        reserveSpaceForKeyShortcut = hasKeyShortcuts,
        onCloseMenu = closeMenu,
        action = contextAction.action,
    )
}

/**
 * Runs each enabled action on its key shortcuts.
 */
@Composable
fun List<SlotContextAction>.toModifier(): Modifier = fold(Modifier as Modifier) { modifier, contextAction ->
    if (contextAction.enabled && contextAction.shortcuts.isNotEmpty())
        // The fold chains one onKeyShortcut per action that qualifies; disabled actions, and
        // actions with no shortcuts, add no handler.
        modifier.onKeyShortcut(contextAction.shortcuts) { contextAction.action() }
    else
        modifier
}

object FitEditorKeyShortcuts {
    /**
     * Built with no modifier keys added; used for bare keys such as Space and the arrow keys.
     */
    private val none = KeyboardModifierMatcher()
    private val command = KeyboardModifierMatcher.command
    private val alt = KeyboardModifierMatcher().alt()
    private val shift = KeyboardModifierMatcher().shift()

    val undo = listOf(KeyShortcut(Key.Z, command))
    val redo = listOf(KeyShortcut(Key.Z, command.shift()))
    val cut = listOf(KeyShortcut(Key.X, command))
    val copy = listOf(KeyShortcut(Key.C, command))
    val paste = listOf(KeyShortcut(Key.V, command))
    /**
     * Appends Backspace to the deleteItem shortcuts, so either key removes the item.
     */
    val clear = KeyShortcut.deleteItem + KeyShortcut(Key.Backspace)
    val toggleEnabled = listOf(KeyShortcut(Key.Spacebar, none))
    val carouselNext = listOf(KeyShortcut(Key.DirectionRight, none))
    val carouselPrev = listOf(KeyShortcut(Key.DirectionLeft, none))
    val activateAllBoosterSideEffects = listOf(KeyShortcut(Key.A, alt))
    val deactivateAllBoosterSideEffects = listOf(KeyShortcut(Key.D, alt))
    /**
     * Element i holds the shortcut for key i+1 with Alt; for example, element 0 is Alt+1.
     */
    val toggleBoosterSideEffect: List<List<KeyShortcut>> =
        listOf(Key.One, Key.Two, Key.Three, Key.Four, Key.Five).map { listOf(KeyShortcut(it, alt)) }
    /**
     * Three keys, so that plus works whether it arrives as Equals, Plus or the numpad key.
     */
    val addOneItem = listOf(KeyShortcut(Key.Equals, none), KeyShortcut(Key.Plus, none), KeyShortcut(Key.NumPadAdd, none))
    val removeOneItem = listOf(KeyShortcut(Key.Minus, none), KeyShortcut(Key.NumPadSubtract, none))
    val setDefenseMode = listOf(KeyShortcut(Key.One, shift))
    val setSharpshooterMode = listOf(KeyShortcut(Key.Two, shift))
    val setPropulsionMode = listOf(KeyShortcut(Key.Three, shift))
}

/**
 * The type name is what itemTypeFromClipboardText looks up when the text is pasted back.
 */
fun Booster.clipboardText(): String = type.name

fun Subsystem.clipboardText(): String = type.name

/**
 * The item type named by the first line of [text], without a trailing amount (" x5").
 */
private fun itemTypeFromClipboardText(text: String): EveItemType? {
    // Only a trailing " x" plus digits on the first line is stripped; for example, "  Name x12
    // \nmore" becomes "Name", while "Namex12" stays as it is.
    val name = text.trim().lineSequence().first().trim().replace(Regex(" x\\d+$"), "")
    return IxlavikContext.eveData.itemTypeByName[name]
}

/**
 * The safe cast gives null both for an unknown name and for a type of another kind.
 */
fun boosterFromClipboardText(text: String): BoosterType? = itemTypeFromClipboardText(text) as? BoosterType

fun subsystemTypeFromClipboardText(text: String): SubsystemType? = itemTypeFromClipboardText(text) as? SubsystemType
