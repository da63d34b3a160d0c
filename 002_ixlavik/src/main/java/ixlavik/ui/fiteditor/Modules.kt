/*
 * Builds each module slot section of the fit editor and the undoable edits behind its rows. A
 * module is captured as a ModuleInfo of type, state and charge. Each edit is a ModuleReplacement
 * between two such snapshots. The helpers that make edits return null when nothing would change,
 * so no empty step reaches the undo queue. Rows offer state changes limited to what the type's
 * effects allow, charge loading applied to every module of the same type, clipboard and cargo
 * actions, and a carousel of same-group, same-slot types.
 */
package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import compose.input.KeyboardModifierMatcher
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.ChargeType
import eve.data.ModuleSlotType
import eve.data.ModuleState
import eve.data.ModuleType
import ixlavik.IxlavikContext
import ixlavik.LocalIxlavikWindowManager
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.widgets.SlotRow

/**
 * A module's type, state and loaded charge.
 */
data class ModuleInfo(val type: ModuleType, val state: Module.State, val chargeType: ChargeType?)

/**
 * Keeps only the charge's type, which is enough to load the charge again when the snapshot is
 * restored.
 */
private fun Module.info() = ModuleInfo(type, state, loadedCharge?.type)

/**
 * Replaces the module [prev] (none if null) in the slot with [new] (none if null).
 */
class ModuleReplacement(
    private val fit: Fit,
    private val slotType: ModuleSlotType,
    private val slotIndex: Int,
    private val prev: ModuleInfo?,
    private val new: ModuleInfo?,
) : FitEditingAction {

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = setSlot(new)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = setSlot(prev)

    /**
     * Setting a ModuleInfo refits the slot from scratch. The charge is set after the module
     * because setCharge needs the module that fitModule returns.
     */
    private fun FittingEngine.ModificationScope.setSlot(info: ModuleInfo?) {
        if (info == null)
            removeModule(fit, slotType, slotIndex)
        else {
            val module = fitModule(fit, slotType, slotIndex, info.type, info.state)
            info.chargeType?.let { setCharge(module, it) }
        }
    }
}

/**
 * Sets the slot's module to [new] (none if null); null when nothing changes.
 */
internal fun moduleSlotAction(fit: Fit, slotType: ModuleSlotType, slotIndex: Int, new: ModuleInfo?): FitEditingAction? {
    // Data-class equality compares type, state and charge. An empty slot set to null, or a module
    // set to an identical info, yields no action.
    val prev = fit.modules.inSlot(slotType, slotIndex)?.info()
    return if (prev == new) null else ModuleReplacement(fit, slotType, slotIndex, prev, new)
}

/**
 * The states a module of the type can be in.
 */
private fun ModuleType.validStates(): List<Module.State> {
    // A type with no effects counts as ONLINE, so only offline and online are valid for it.
    val maxEffectState = effects.maxOfOrNull { it.state } ?: ModuleState.ONLINE
    // States are compared in declaration order. For example, a type whose strongest effect is
    // ACTIVE allows OFFLINE, ONLINE and ACTIVE but not OVERLOADED.
    return Module.State.entries.filter {
        (it <= Module.State.ONLINE) || (it == Module.State.ACTIVE && maxEffectState >= ModuleState.ACTIVE) ||
                (it == Module.State.OVERLOADED && maxEffectState == ModuleState.OVERLOAD)
    }
}

/**
 * Fits a module of [newType] in the slot; a replaced module's state and charge are kept where the new type allows.
 */
internal fun fitModuleAction(fit: Fit, slotType: ModuleSlotType, slotIndex: Int, newType: ModuleType): FitEditingAction? {
    val prev = fit.modules.inSlot(slotType, slotIndex)
    val validStates = newType.validStates()
    // The previous state is kept when the new type allows it. Otherwise the third valid state is
    // used, which is ACTIVE for a type with an active effect, falling back to ONLINE. For example,
    // with valid states [OFFLINE, ONLINE], getOrElse(2) gives ONLINE.
    val state = prev?.state?.takeIf { it in validStates } ?: validStates.getOrElse(2) { Module.State.ONLINE }
    // The previous charge is kept only if the new type can load it. Otherwise the slot ends up
    // with no charge.
    val chargeType = prev?.loadedCharge?.type?.takeIf { it in IxlavikContext.eveData.chargesForModule(newType) }
    return moduleSlotAction(fit, slotType, slotIndex, ModuleInfo(newType, state, chargeType))
}

/**
 * Loads [chargeType] (unloads if null) into every module of the type of [module].
 */
private fun setChargeAction(fit: Fit, module: Module, chargeType: ChargeType?): FitEditingAction? {
    // Every module of the type is included, the given module too. Modules already holding
    // chargeType produce a null action and are dropped, so if all of them already hold it the
    // result is null.
    val actions = fit.modules.all.filter { it.type == module.type }.mapNotNull {
        moduleSlotAction(fit, it.slotType, it.slotIndex, it.info().copy(chargeType = chargeType))
    }
    return if (actions.isEmpty()) null else compositeFitEditingAction(actions)
}

private fun ModuleSlotType.title() = when (this) {
    ModuleSlotType.HIGH -> "High Slots"
    ModuleSlotType.MEDIUM -> "Medium Slots"
    ModuleSlotType.LOW -> "Low Slots"
    ModuleSlotType.RIG -> "Rig Slots"
}

/**
 * For example, a module with a loaded charge gives "ModuleName, ChargeName". Without a charge the
 * text is only the module's name.
 */
fun Module.clipboardText(): String = listOfNotNull(type.name, loadedCharge?.type?.name).joinToString(", ")

/**
 * Only the part before the first comma of the first line is matched, so the charge name from
 * clipboardText is ignored when pasting.
 */
fun moduleTypeFromClipboardText(text: String): ModuleType? =
    IxlavikContext.eveData.itemTypeByName[text.trim().lineSequence().first().substringBefore(",").trim()] as? ModuleType

/**
 * One row per slot of the ship of the [slotType], fitted or empty.
 */
@Composable
fun GridScope.ModuleSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, slotType: ModuleSlotType): Int {
    // Zero slots means no title and no rows. FitEditor then skips the section and passes isFirst
    // on to the next one.
    val slotCount = fit.modules.slotCount(slotType)
    if (slotCount == 0)
        return 0
    var rowIndex = firstRowIndex
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(slotType.title()))
    // Empty slots get rows too, with a null module, so they can be filled.
    for (slotIndex in 0 until slotCount) {
        inRow(rowIndex++) {
            ModuleSlotRow(fit, slotType, slotIndex, fit.modules.inSlot(slotType, slotIndex))
        }
    }
    return rowIndex - firstRowIndex
}

@Composable
private fun GridScope.ModuleSlotRow(fit: Fit, slotType: ModuleSlotType, slotIndex: Int, module: Module?) {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    val clipboardManager = LocalClipboardManager.current
    val windowManager = LocalIxlavikWindowManager.current
    // Row-local flag that replaces the row's cells with a charge selector until a charge is chosen
    // or the choice is cancelled.
    var loadingCharge by remember { mutableStateOf(false) }
    // Null actions, meaning no change, are dropped here instead of being queued.
    val perform: (FitEditingAction?) -> Unit = { it?.let(undoRedoQueue::performAndAppend) }
    val fitModule: (ModuleType) -> Unit = { perform(fitModuleAction(fit, slotType, slotIndex, it)) }
    // A pasted module of another slot type is ignored.
    val paste = SlotContextAction.pasteFromClipboard(clipboardManager, ::moduleTypeFromClipboardText) {
        if (it.slotType == slotType) fitModule(it)
    }
    val contextActions = if (module == null) listOf(paste) else {
        val clear: () -> Unit = { perform(moduleSlotAction(fit, slotType, slotIndex, null)) }
        val validStates = module.type.validStates()
        listOf(
            SlotContextAction.showInfo(windowManager, module),
            SlotContextAction.separator,
            SlotContextAction.cutToClipboard(clipboardManager, clear, module::clipboardText),
            SlotContextAction.copyToClipboard(clipboardManager, module::clipboardText),
            paste,
            SlotContextAction.separator,
            SlotContextAction.clear(clear),
        ) + listOf("Offline", "Online", "Active", "Overload").mapIndexed { index, name ->
            val state = Module.State.entries[index]
            // The four labels map by position onto Module.State entries. Each entry is disabled
            // when the type can't take that state or the module is already in it.
            SlotContextAction(name, enabled = state in validStates && state != module.state) {
                perform(moduleSlotAction(fit, slotType, slotIndex, module.info().copy(state = state)))
            }
        } + listOfNotNull(
            SlotContextAction.separator,
            SlotContextAction("Load Charge…", icon = { Icons.LoadCharges() }) { loadingCharge = true }
                .takeIf { IxlavikContext.eveData.chargesForModule(module.type).isNotEmpty() },
            SlotContextAction("Remove Charge") { perform(setChargeAction(fit, module, null)) }
                .takeIf { module.loadedCharge != null },
            SlotContextAction.addToCargo(undoRedoQueue, fit, module.type),
        )
    }
    // Only a fitted module has a carousel. Empty rows get no carousel shortcuts.
    val carousel = module?.let { rememberModuleCarousel(it.type) }
    // A fitted module is checked against the modules listed before it and, when tournament rules
    // are active, against those rules. With no active rules the check compares null to false and
    // passes.
    SlotRow(
        modifier = Modifier.testTag("module-row-${slotType.name}-$slotIndex"),
        keyShortcuts = if (module == null || carousel == null) Modifier else
            Modifier.carouselShortcuts(carousel, module.type) {
                // Shortcut changes animate the carousel. A type that fits with the same info
                // yields null and queues nothing.
                fitModuleAction(fit, slotType, slotIndex, it)?.let { action ->
                    undoRedoQueue.performAndAppend(action.withCarouselAnimation(true))
                }
            },
        contextActions = contextActions,
        isFittingAllowed = module == null || (fit.ship.canFit(module.type, fit.modules.all.takeWhile { it != module }) &&
            IxlavikContext.tournaments.activeRules?.isModuleLegal(module.type) != false),
        editor = { onEditingCompleted ->
            ItemSelectorRow(
                onItemSelected = {
                    fitModule(it)
                    onEditingCompleted()
                },
                onEditingCancelled = onEditingCompleted,
                autoSuggest = IxlavikContext.autoSuggest.rememberForModules(fit.ship, slotType, module),
                suggestedItemContent = { DefaultSuggestedEveItemTypeIcon(it) },
                placeholder = "Module name",
            )
        },
    ) {
        // An empty slot shows no cells.
        if (module == null)
            return@SlotRow
        // Picking a charge here loads it into every module of the same type, through
        // setChargeAction.
        if (loadingCharge) {
            ItemSelectorRow(
                onItemSelected = {
                    perform(setChargeAction(fit, module, it))
                    loadingCharge = false
                },
                onEditingCancelled = { loadingCharge = false },
                autoSuggest = IxlavikContext.autoSuggest.rememberForChargeTypes(module.type),
                placeholder = "Charge name",
            )
            return@SlotRow
        }
        val validStates = module.type.validStates()
        cell(0) {
            Icons.ModuleState(
                module.state,
                Modifier
                    .onMousePress(consumeEvent = true) {
                        // Clicking moves to the next valid state and wraps to validStates[1],
                        // skipping OFFLINE. For example, with [OFFLINE, ONLINE, ACTIVE] and
                        // ACTIVE, getOrNull(3) is null, so the next state is ONLINE.
                        val next = validStates.getOrNull(validStates.indexOf(module.state) + 1) ?: validStates[1]
                        perform(moduleSlotAction(fit, slotType, slotIndex, module.info().copy(state = next)))
                    }
                    .onMousePress(keyboardModifier = KeyboardModifierMatcher().alt(), consumeEvent = true) {
                        // Alt-click always sets the module offline.
                        perform(moduleSlotAction(fit, slotType, slotIndex, module.info().copy(state = Module.State.OFFLINE)))
                    }
            )
        }
        TypeIconCell(module)
        // The carousel is non-null here, because it exists whenever module does.
        cell(2) { CarouselSlotContent(carousel!!, module.type, Modifier.fillMaxWidth()) { it.name } }
        // The charge name spans columns 3 and 4 and is cut with an ellipsis when too long.
        cell(3, 2) { Text(module.loadedCharge?.name ?: "", Modifier.padding(end = IxlavikTheme.spacing.xxsmall), maxLines = 1, overflow = TextOverflow.Ellipsis) }
        cell(5) {
            // Needs that are null are left out, and each shown need is rounded to a whole number.
            // For example, 25.0 CPU and 1.5 power give "25 / 2".
            Text(listOfNotNull(module.type.cpuNeed, module.type.powerNeed).joinToString(" / ") { "%.0f".format(it) })
        }
        cell(6) { TextAndTooltipCell(displayedModuleEffect(fit, module)) }
    }
}

/**
 * The module types of the same group and slot as [moduleType].
 */
@Composable
fun rememberModuleCarousel(moduleType: ModuleType): Carousel<ModuleType> = remember(moduleType) {
    // Rebuilt only when the module type changes.
    Carousel(IxlavikContext.eveData.moduleTypes.filter { it.groupId == moduleType.groupId && it.slotType == moduleType.slotType })
}
