/*
 * Builds the implant section of the fit editor and the edits behind its rows. Fitting, clearing
 * and toggling each become a FitEditingAction whose revert applies the same change in the opposite
 * direction, and each is sent through the undo/redo queue. Row actions are remembered per fit,
 * slot and queue. They do nothing once the row's own clear has marked them stale. Rows also offer
 * clipboard cut, copy and paste, where an implant's clipboard text is its type name, plus a
 * carousel of same-slot implant types that key shortcuts step through.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.ImplantType
import eve.data.PirateImplantSet
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Implant
import ixlavik.ui.Icons
import ixlavik.ui.fiteditor.effectcolumn.displayedImplantEffect
import ixlavik.ui.widgets.SlotRow
import ixlavik.utils.onEmptyQueryReturn
import ixlavik.utils.undoRedoTogether

@Composable
fun GridScope.ImplantSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit): Int {
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString("Implants"))
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    for ((rowIndexInSection, implant) in fit.implants.fitted.withIndex()) {
        inRow(rowIndex++) { ImplantSectionSlotRowContent(this, rowIndexInSection, implant, fit, undoRedoQueue)() }
    }
    // The empty row is added even when implants are fitted, so another implant can always be
    // picked from it.
    inRow(rowIndex++) { ImplantSectionEmptyRowContent(this, fit, undoRedoQueue)() }
    return rowIndex - firstRowIndex
}

/**
 * Holds only what replace needs to fit the implant again: its type and its enabled state.
 */
private data class ImplantInfo(val type: ImplantType, val enabled: Boolean)

/**
 * Replaces the implant [prev] (none if null) with [new] (none if null), in the slot of their type.
 */
private class ImplantReplacement(private val fit: Fit, private val prev: ImplantInfo?, private val new: ImplantInfo?) : FitEditingAction {

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = replace(prev, new)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = replace(new, prev)

    /**
     * The removal runs before the fit. Both infos come from the same slot, since
     * replaceImplantAction reads the current implant at the new type's slotIndex, so the removal
     * frees the slot the fit then fills.
     */
    private fun FittingEngine.ModificationScope.replace(from: ImplantInfo?, to: ImplantInfo?) {
        if (from != null)
            removeImplant(fit, from.type.slotIndex)
        if (to != null)
            fitImplant(fit, to.type, to.enabled)
    }
}

/**
 * Fits [newImplantType] in its slot; null when the slot already holds it and not [replaceEquals]. The implant in the
 * slot keeps its enabled state when [preserveEnabledState].
 */
internal fun replaceImplantAction(
    fit: Fit,
    newImplantType: ImplantType,
    replaceEquals: Boolean,
    preserveEnabledState: Boolean = false,
): FitEditingAction? {
    // The current implant is whatever occupies the new type's slot, so the replacement never
    // touches other slots.
    val current = fit.implants.inSlot(newImplantType.slotIndex)
    // Choosing the type already fitted, with replaceEquals false, yields null, so callers queue
    // nothing.
    if (!replaceEquals && (current?.type == newImplantType))
        return null
    // For example, with preserveEnabledState, replacing a disabled implant gives a disabled new
    // one. Without it, or with an empty slot, the new implant is enabled.
    val enabled = if (preserveEnabledState && (current != null)) current.enabled else true
    return ImplantReplacement(fit, current?.let { ImplantInfo(it.type, it.enabled) }, ImplantInfo(newImplantType, enabled))
}

/**
 * newState is computed once, when the action is created, so every redo sets the same value instead
 * of flipping it again. The slot must hold an implant at creation and at every perform and revert,
 * or the !! throws.
 */
private fun toggleImplantEnabledAction(fit: Fit, slotIndex: Int): FitEditingAction {
    val newState = !fit.implants.inSlot(slotIndex)!!.enabled
    return object : FitEditingAction {
        context(FitEditorUndoRedoContext)
        /**
         * The implant is looked up by slot each time the edit runs, so the edit applies to
         * whichever implant occupies the slot at that moment.
         */
        override fun FittingEngine.ModificationScope.performEdit() = setEnabled(fit.implants.inSlot(slotIndex)!!, newState)

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() = setEnabled(fit.implants.inSlot(slotIndex)!!, !newState)
    }
}

/**
 * The actions of an implant row.
 */
class ImplantSlotActions(
    private val fitImplantImpl: (ImplantType, Boolean, Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    /**
     * Calls that don't mention the carousel default to no carousel animation.
     */
    fun fitImplant(implantType: ImplantType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean = false) =
        fitImplantImpl(implantType, preserveEnabledState, triggerCarouselAnimation)
}

@Composable
internal fun rememberImplantSlotActions(fit: Fit, slotIndex: Int, undoRedoQueue: FitEditorUndoRedoQueue): ImplantSlotActions =
    rememberSlotActions(fit, slotIndex, undoRedoQueue) {
        // Each action first checks stale. Clear combines the removal with markStaleAction through
        // undoRedoTogether, so after a clear this row's actions ignore further calls until the
        // clear is undone. Clear also does nothing when the slot is already empty.
        ImplantSlotActions(
            { implantType, preserveEnabledState, triggerCarouselAnimation ->
                if (!stale)
                    replaceImplantAction(fit, implantType, replaceEquals = false, preserveEnabledState)?.let {
                        undoRedoQueue.performAndAppend(it.withCarouselAnimation(triggerCarouselAnimation))
                    }
            },
            clear = {
                val implant = fit.implants.inSlot(slotIndex)
                if (!stale && (implant != null))
                    undoRedoQueue.performAndAppend(
                        ImplantReplacement(fit, ImplantInfo(implant.type, implant.enabled), null).undoRedoTogether(markStaleAction())
                    )
            },
            toggleEnabled = {
                if (!stale)
                    undoRedoQueue.performAndAppend(toggleImplantEnabledAction(fit, slotIndex))
            },
        )
    }

fun Implant.clipboardText(): String = type.name

/**
 * Only the first line of the text is used, trimmed and matched by exact type name. Names of types
 * that aren't implants give null.
 */
fun implantTypeFromClipboardText(text: String): ImplantType? =
    IxlavikContext.eveData.itemTypeByName[text.trim().lineSequence().first().trim()] as? ImplantType

/**
 * Fits the pasted implant; in a fitted row, only one of the row's slot.
 */
private fun SlotContextAction.Companion.pasteImplant(
    clipboardManager: ClipboardManager,
    slotIndex: Int?,
    fitImplant: (ImplantType) -> Unit,
) = pasteFromClipboard(clipboardManager, ::implantTypeFromClipboardText) {
    // In a fitted row, slotIndex is that row's slot, so a pasted implant belonging to another slot
    // is ignored. The empty row passes null and accepts any implant.
    if ((slotIndex == null) || (slotIndex == it.slotIndex))
        fitImplant(it)
}

@Composable
internal fun GridScope.ImplantSlotRow(tag: String, implant: Implant, actions: ImplantSlotActions) {
    val implantType = implant.type
    // Holds every implant type of the same slot. It is rebuilt only when the slot changes, not
    // when a different type of that slot is fitted.
    val carousel = remember(implantType.slot) {
        Carousel(IxlavikContext.eveData.implantTypes.filter { it.slot == implantType.slot })
    }
    val clipboardManager = LocalClipboardManager.current
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val windowManager = LocalIxlavikWindowManager.current
    val fit = LocalFit.current
    // The list is rebuilt whenever the implant, the row's actions or any of the providers it
    // captures change.
    val contextActions = remember(implant, actions, clipboardManager, undoRedoQueue, windowManager, fit) {
        listOf(
            SlotContextAction.showInfo(windowManager, implant),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboardManager, actions.clear, implant::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, implant::clipboardText),
            SlotContextAction.pasteImplant(clipboardManager, implantType.slotIndex) { actions.fitImplant(it, false) },
            SlotContextAction.separator,
            SlotContextAction.clear(actions.clear),
            SlotContextAction.toggleEnabledState(actions.toggleEnabled),
            SlotContextAction.addToCargo(undoRedoQueue, fit, implantType),
        )
    }
    val autoSuggest = IxlavikContext.autoSuggest.rememberForImplantTypes(implantType.slot)
    // Carousel shortcuts keep the enabled state and animate the change. A type picked in the
    // editor keeps the enabled state only when it belongs to the carousel, meaning the same slot.
    SlotRow(
        modifier = Modifier.testTag(tag),
        keyShortcuts = Modifier.carouselShortcuts(carousel, implantType) { actions.fitImplant(it, true, true) },
        contextActions = contextActions,
        editor = { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = {
                    actions.fitImplant(it, it in carousel.items)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = remember(autoSuggest, carousel) { autoSuggest.onEmptyQueryReturn { carousel.items } },
                placeholder = "Implant name",
            )
        },
        content = {
            cell(0) {
                // Clicking the state icon toggles the implant through the undo/redo queue.
                Icons.ItemEnabledState(
                    enabled = implant.enabled,
                    modifier = Modifier.onMousePress(consumeEvent = true) { actions.toggleEnabled() }
                )
            }
            TypeIconCell(implant)
            cell(2) {
                // Shows the implant name in the carousel of same-slot types, spanning the name
                // column.
                CarouselSlotContent(carousel, implantType, Modifier.fillMaxWidth()) { ImplantSlotNameContent(it) }
            }
            cell(5) { Text("Slot ${implantType.slot}") }
            cell(6) { TextAndTooltipCell(displayedImplantEffect(fit, implant)) }
        },
    )
}

/**
 * Fits a single implant or a whole pirate implant set from one editor. The selected item is routed
 * by its runtime type.
 */
@Composable
internal fun GridScope.EmptyImplantSlotRow(fitImplant: (ImplantType) -> Unit, setPirateImplantSet: (PirateImplantSet) -> Unit) {
    val clipboardManager = LocalClipboardManager.current
    // Built once for this row. It returns the matching pirate sets ahead of the matching implant
    // types.
    val autoSuggest = remember {
        val implantTypes = IxlavikContext.autoSuggest.implantTypes
        val pirateSets = IxlavikContext.autoSuggest.pirateImplantSets
        val suggest: suspend (String) -> List<Any> = { query -> pirateSets(query) + implantTypes(query) }
        suggest
    }
    // The paste action passes a null slot, so any pasted implant type is fitted.
    SlotRow(
        modifier = Modifier.testTag("implant-row-empty"),
        contextActions = listOf(SlotContextAction.pasteImplant(clipboardManager, null, fitImplant)),
        editor = { onEditingCompleted ->
            SelectorRow(
                onSelected = {
                    if (it is PirateImplantSet) setPirateImplantSet(it) else fitImplant(it as ImplantType)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = autoSuggest,
                itemText = { if (it is PirateImplantSet) it.displayName else (it as ImplantType).name },
                placeholder = "Implant name or pirate implant set",
            )
        },
        content = { },
    )
}
