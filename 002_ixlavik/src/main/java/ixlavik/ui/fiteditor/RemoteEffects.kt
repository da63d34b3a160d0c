package ixlavik.ui.fiteditor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.window.Dialog
import compose.input.onMousePress
import compose.widgets.GridScope
import eve.data.Modifier.Domain
import eve.data.DroneType
import eve.data.ModuleOrDroneType
import eve.data.ModuleType
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.DroneGroup
import ixlavik.fitting.EveItem
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.ui.Icons
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.fiteditor.effectcolumn.displayName
import ixlavik.ui.fiteditor.effectcolumn.displayValue
import ixlavik.ui.fiteditor.effectcolumn.displayedDroneEffect
import ixlavik.ui.fiteditor.effectcolumn.displayedModuleEffect
import ixlavik.ui.widgets.LocalStandardDialogs
import ixlavik.ui.widgets.SlotRow
import ixlavik.ui.widgets.StandardDialogs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * What the user picked as a remote effect: a saved fit, or a single module or drone type.
 */
sealed interface RemoteEffectSelection {
    /**
     * A saved fit, loaded through its handle only when the effect is added.
     */
    class Fit(val fitHandle: FitHandle) : RemoteEffectSelection
    /**
     * A single module or drone type, placed in an auxiliary fit when the effect is added.
     */
    class ModuleOrDrone(val type: ModuleOrDroneType) : RemoteEffectSelection
}

/**
 * The editor of a remote effect row.
 */
interface EditedRemoteEffectRow<T> {
    @Composable
    fun content(scope: GridScope.GridRowScope, onRemoteEffectSelected: (T) -> Unit, onEditingCancelled: () -> Unit)
}

/**
 * The actions adding the remote effect of a fit, or of a module or drone, on one side (friendly or hostile).
 */
class RemoteEffectFitActions(
    val addRemoteFit: (fit: Fit, remoteFit: Fit) -> FitEditingAction?,
    val addModuleOrDrone: (fit: Fit, type: ModuleOrDroneType) -> FitEditingAction?,
)

/**
 * Hostile and friendly effects are separate lists; every action here works on one of them.
 */
private fun Fit.remoteEffects(hostile: Boolean) = if (hostile) hostileEffects else friendlyEffects

/**
 * Adds (or, when not [add], removes) the effect of the fit made by [source] on [fit]; reverting does the opposite.
 * The source fit is made once, when first performed.
 */
private class RemoteEffectChange(
    private val fit: Fit,
    private val hostile: Boolean,
    private val add: Boolean,
    private val enabled: Boolean = true,
    private val index: Int? = null,
    private val source: FittingEngine.ModificationScope.() -> Fit,
) : FitEditingAction {

    /**
     * The source is made on the first perform and then reused, so redo adds back the same fit
     * object rather than a new auxiliary fit, and removal finds it by identity.
     */
    private var sourceFit: Fit? = null

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = change(add)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = change(!add)

    private fun FittingEngine.ModificationScope.change(add: Boolean) {
        val source = sourceFit ?: source().also { sourceFit = it }
        when {
            // For a reverted removal, the effect's old enabled state and index are passed back to
            // the add.
            add && hostile -> addHostileEffect(fit, source, enabled, index)
            add -> addFriendlyEffect(fit, source, enabled, index)
            hostile -> removeHostileEffect(fit, source)
            else -> removeFriendlyEffect(fit, source)
        }
    }
}

/**
 * The auxiliary fit that holds the single module or drone of a remote effect.
 */
private fun FittingEngine.ModificationScope.newAuxiliaryFit(fit: Fit, type: ModuleOrDroneType): Fit =
    newFit(IxlavikContext.eveData.auxiliaryShipType, fit.skillLevelsState.value).also { auxiliaryFit ->
        if (type is ModuleType)
            // The module goes into slot 0 of its slot type on the auxiliary fit; a drone type gets
            // a group of 1. The auxiliary fit takes the edited fit's skill levels.
            fitModule(auxiliaryFit, type.slotType, 0, type)
        else
            addDroneGroup(auxiliaryFit, type as DroneType, 1)
    }

private fun remoteEffectFitActions(hostile: Boolean) = RemoteEffectFitActions(
    addRemoteFit = { fit, remoteFit ->
        if ((remoteFit === fit) || fit.remoteEffects(hostile).any { it.source === remoteFit }) null
        else RemoteEffectChange(fit, hostile, add = true) { remoteFit }
    },
    addModuleOrDrone = { fit, type -> RemoteEffectChange(fit, hostile, add = true) { newAuxiliaryFit(fit, type) } },
)

/**
 * Built once and shared by all fits, since the actions take the fit as a parameter.
 */
private val friendlyEffectFitActions = remoteEffectFitActions(hostile = false)

private val hostileEffectFitActions = remoteEffectFitActions(hostile = true)

private fun removeRemoteEffectAction(fit: Fit, effect: Fit.RemoteEffect): FitEditingAction =
    RemoteEffectChange(fit, effect.hostile, add = false, effect.enabled, fit.remoteEffects(effect.hostile).indexOf(effect)) {
        effect.source
    }

private fun toggleRemoteEffectEnabledAction(fit: Fit, effect: Fit.RemoteEffect): FitEditingAction {
    // Fixed when the action is made, so redo sets the same state whatever the current one is.
    val newState = !effect.enabled
    val source = effect.source
    return object : FitEditingAction {
        // Looked up each time: undo/redo may have put a new effect of the same source in its place
        private fun effect() = fit.remoteEffects(effect.hostile).first { it.source === source }

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.performEdit() = setEnabled(effect(), newState)

        context(FitEditorUndoRedoContext)
        override fun FittingEngine.ModificationScope.revertEdit() = setEnabled(effect(), !newState)
    }
}

/** Whether the edited fit's editor shows "Retrieving remote info…", by fit. */
private val retrievingRemoteInfoStates = ConcurrentHashMap<Fit, MutableState<Boolean>>()

/**
 * One state per fit, shared by its friendly and hostile sections.
 */
private fun retrievingRemoteInfoState(fit: Fit) = retrievingRemoteInfoStates.getOrPut(fit) { mutableStateOf(false) }

/**
 * Adds the selected remote effect to the fit, through the undo/redo queue; a fit is loaded first, with
 * "Retrieving remote info…" shown if that takes a while.
 */
class RemoteEffectEmptySlotAction(
    private val undoRedoQueue: FitEditorUndoRedoQueue,
    private val remoteFitActions: RemoteEffectFitActions,
    private val fit: Fit,
    private val dialogs: StandardDialogs,
) : (RemoteEffectSelection) -> Unit {
    override fun invoke(selection: RemoteEffectSelection) {
        when (selection) {
            is RemoteEffectSelection.ModuleOrDrone ->
                remoteFitActions.addModuleOrDrone(fit, selection.type)?.let(undoRedoQueue::performAndAppend)
            is RemoteEffectSelection.Fit -> CoroutineScope(Dispatchers.Main).launch {
                // Conflated, so trySend always succeeds; one signal is enough to stop the dialog
                // job.
                val cancelDialogChannel = Channel<Unit>(Channel.CONFLATED)
                launch { showRetrievingRemoteInfoDialogJob(cancelDialogChannel, retrievingRemoteInfoState(fit)) }
                val remoteFit = try {
                    IxlavikContext.fits.engineFitOf(selection.fitHandle)
                } catch (e: Exception) {
                    dialogs.showErrorDialog("Error loading fit: ${e.message}")
                    null
                } finally {
                    // Sent from finally, so the dialog is stopped whether loading succeeds or
                    // fails.
                    cancelDialogChannel.trySend(Unit)
                }
                // A failed load gives null and nothing is queued. addRemoteFit also gives null for
                // the edited fit or a fit already on this side.
                remoteFit?.let { remoteFitActions.addRemoteFit(fit, it) }?.let(undoRedoQueue::performAndAppend)
            }
        }
    }
}

/**
 * The saved fits matching the query, except the edited fit and the fits of [effects].
 */
@Composable
fun rememberRemoteFitsAutoSuggest(effects: List<Fit.RemoteEffect>): suspend (String) -> List<FitHandle>? {
    val fit = LocalFit.current
    // Remembered per fit and effect list, so the filter always uses the current effects.
    return remember(fit, effects) {
        { query -> IxlavikContext.fits.filteredFitHandlesOrNull(query)?.filter { isOfferedAsRemoteFit(fit, effects, it) } }
    }
}

internal fun isOfferedAsRemoteFit(fit: Fit, effects: List<Fit.RemoteEffect>, fitHandle: FitHandle): Boolean {
    val engineFit = IxlavikContext.fits.loadedEngineFitOf(fitHandle)
    // Compared by identity with the edited fit and with each effect's source.
    return (engineFit !== fit) && effects.none { it.source === engineFit }
}

/**
 * The suggestions of both: fits first, then modules and drones; null only if both give null.
 */
@Composable
fun mergeToEffectSelectionAutoSuggest(
    fits: suspend (String) -> List<FitHandle>?,
    modulesAndDrones: suspend (String) -> List<ModuleOrDroneType>?,
): suspend (String) -> List<RemoteEffectSelection>? = remember(fits, modulesAndDrones) {
    { query ->
        val fitResults = fits(query)
        val typeResults = modulesAndDrones(query)
        // Null only when both give null. If one is null it counts as empty: fits null with 2 types
        // gives 2 selections.
        if ((fitResults == null) && (typeResults == null)) null
        else fitResults.orEmpty().map { RemoteEffectSelection.Fit(it) } + typeResults.orEmpty().map { RemoteEffectSelection.ModuleOrDrone(it) }
    }
}

private fun RemoteEffectSelection.text() = when (this) {
    is RemoteEffectSelection.Fit -> "${fitHandle.name} (${fitHandle.shipType.name})"
    is RemoteEffectSelection.ModuleOrDrone -> type.name
}

@Composable
fun GridScope.GridRowScope.RemoteEffectSelectorRow(
    hintText: String,
    autoSuggest: suspend (String) -> List<RemoteEffectSelection>?,
    onRemoteEffectSelected: (RemoteEffectSelection) -> Unit,
    onEditingCancelled: () -> Unit,
) = SelectorRow(onRemoteEffectSelected, onEditingCancelled, autoSuggest, { it.text() }, hintText)

/**
 * The saved fit, or else the module or drone type, named by the first line of [text]; throws if there is none.
 */
fun remoteEffectSelectionFromClipboardText(text: String): RemoteEffectSelection {
    // Only the first line, trimmed, is used as the name.
    val name = text.trim().lineSequence().first().trim()
    // A saved fit takes precedence over an item type of the same name.
    IxlavikContext.fits.handles.firstOrNull { it.name == name }?.let { return RemoteEffectSelection.Fit(it) }
    val type = IxlavikContext.eveData.itemTypeByName[name] as? ModuleOrDroneType
        ?: throw IllegalArgumentException("No fit, module or drone named $name")
    return RemoteEffectSelection.ModuleOrDrone(type)
}

@Composable
fun GridScope.EmptyRemoteEffectSlotRow(
    testTag: String,
    text: String,
    selectionFromClipboardText: suspend (String) -> RemoteEffectSelection,
    addEffect: (RemoteEffectSelection) -> Unit,
    editedRow: EditedRemoteEffectRow<RemoteEffectSelection>,
) {
    val clipboardManager = LocalClipboardManager.current
    // A thrown exception becomes null, so unknown clipboard text makes no selection.
    val parse: suspend (String) -> RemoteEffectSelection? = { runCatching { selectionFromClipboardText(it) }.getOrNull() }
    SlotRow(
        modifier = Modifier.testTag(testTag),
        contextActions = listOf(SlotContextAction.pasteFromClipboard(clipboardManager, parse, addEffect)),
        editor = { onEditingCompleted ->
            editedRow.content(
                this,
                {
                    // The effect is added before the editor closes.
                    addEffect(it)
                    onEditingCompleted()
                },
                onEditingCompleted
            )
        },
        content = { cell(2) { Text(text, color = IxlavikTheme.colors.base().primary) } },
    )
}

/**
 * What the effect does to [fit]: the effects of its active modules and drones, and the values of the ship's
 * attributes they change.
 */
@Composable
private fun displayedRemoteEffect(fit: Fit, effect: Fit.RemoteEffect): TextAndTooltip? {
    // A disabled effect shows nothing in the effect column.
    if (!effect.enabled)
        return null
    val modules = effect.affectingModules.filter { it.active }
    val drones = effect.affectingDrones.filter { it.active }
    val itemEffects = modules.mapNotNull { displayedModuleEffect(fit, it) } + drones.mapNotNull { displayedDroneEffect(fit, it) }
    // Ship attributes changed by active items' effects whose projection matches the effect's,
    // restricted to ship-domain modifiers. Each attribute is listed once.
    val changedShipProperties = (modules.map { it.type } + drones.map { it.type })
        .flatMap { type -> type.effects.filter { it.projected == effect.projection }.flatMap { it.modifiers } }
        .filter { it.domain == Domain.SHIP }
        .mapNotNull { fit.ship.propertyOrNull(it.attribute) }
        .distinct()
    val texts = itemEffects.map { it.text } + changedShipProperties.map { "${it.displayName} ${it.displayValue()}" }
    val shipValues = changedShipProperties.map { ValueWithDescription(it.displayValue(), it.displayName) }.toTypedArray()
    // Null when no item effect and no ship attribute applies, so the cell is left empty.
    return if (texts.isEmpty()) null else TextAndTooltip(texts.joinToString()) {
        Column {
            itemEffects.forEach { it.tooltip?.invoke() }
            ValueWithDescriptionTable(shipValues)
        }
    }
}

/** The saved fit the effect comes from; null if it comes from a single module or drone. */
private fun Fit.RemoteEffect.sourceFitHandle(): FitHandle? =
    IxlavikContext.fits.handles.firstOrNull { IxlavikContext.fits.loadedEngineFitOf(it) === source }

/** The module or drone group of an effect from a single module or drone. */
private fun Fit.RemoteEffect.sourceItem(): EveItem<*>? = source.modules.all.firstOrNull() ?: source.drones.all.firstOrNull()

/**
 * The name of the effect's source: the saved fit's, or its single module's or drones'.
 */
private fun Fit.RemoteEffect.sourceName(): String = sourceFitHandle()?.name ?: when (val item = sourceItem()) {
    is DroneGroup -> "${item.size}x ${item.name}"
    else -> item?.name ?: ""
}

@Composable
private fun GridScope.RemoteEffectSlotRow(testTag: String, fit: Fit, effect: Fit.RemoteEffect, undoRedoQueue: FitEditorUndoRedoQueue) {
    val clipboardManager = LocalClipboardManager.current
    // Made on every recomposition, so it always uses the current effect.
    val toggleEnabled = { undoRedoQueue.performAndAppend(toggleRemoteEffectEnabledAction(fit, effect)) }
    // Keyed on the effect, so copy and clear always act on the effect this row shows.
    val contextActions = remember(fit, effect, undoRedoQueue, clipboardManager) {
        listOf(
            SlotContextAction.copyToClipboard(clipboardManager, effect::sourceName),
            SlotContextAction.clear { undoRedoQueue.performAndAppend(removeRemoteEffectAction(fit, effect)) },
            SlotContextAction.toggleEnabledState(toggleEnabled),
        )
    }
    // Starting an edit closes the editor at once; the row can't be edited in place.
    SlotRow(
        modifier = Modifier.testTag(testTag),
        contextActions = contextActions,
        // Nothing to edit in place: the effect is removed and another added instead
        editor = { onEditingCompleted -> LaunchedEffect(Unit) { onEditingCompleted() } },
        content = {
            cell(0) {
                Icons.ItemEnabledState(effect.enabled, Modifier.onMousePress(consumeEvent = true) { toggleEnabled() })
            }
            cell(1) {
                // The ship type for a saved fit's effect, otherwise the type of its single module
                // or drone.
                val sourceType = if (effect.sourceFitHandle() != null) effect.source.ship.type else effect.sourceItem()?.type
                sourceType?.let { DefaultSuggestedEveItemTypeIcon(it) }
            }
            cell(2) { Text(effect.sourceName()) }
            cell(6) { TextAndTooltipCell(displayedRemoteEffect(fit, effect)) }
        },
    )
}

@Composable
fun GridScope.RemoteEffectsSection(firstRowIndex: Int, isFirst: Boolean, fit: Fit, friendly: Boolean): Int {
    var rowIndex = firstRowIndex
    val side = if (friendly) "friendly" else "hostile"
    SectionTitleRow(rowIndex++, isFirst, AnnotatedString(if (friendly) "Friendly Effects" else "Hostile Effects"))
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    for ((index, effect) in fit.remoteEffects(hostile = !friendly).withIndex()) {
        // Test tags use the effect's position on its side, so they shift when an earlier effect is
        // removed.
        inRow(rowIndex++) { RemoteEffectSlotRow("$side-effect-row-$index", fit, effect, undoRedoQueue) }
    }
    val dialogs = LocalStandardDialogs.current
    inRow(rowIndex++) {
        EmptyRemoteEffectSlotRowContent(
            this,
            "$side-effect-row-empty",
            "Add a $side fit, module or drone",
            ::remoteEffectSelectionFromClipboardText,
            fit,
            undoRedoQueue,
            if (friendly) friendlyEffectFitActions else hostileEffectFitActions,
            if (friendly) EditedFriendlyEffectRowContent else EditedHostileEffectRowContent,
            dialogs,
        )()
    }
    // Both sections share the state; the last one shows it
    if (!friendly && retrievingRemoteInfoState(fit).value) {
        // The dialog can't be dismissed by the user; it closes when the state turns false after
        // loading.
        Dialog(onDismissRequest = { }) {
            Surface { Text("Retrieving remote info…", Modifier.padding(IxlavikTheme.spacing.medium)) }
        }
    }
    // Title, one row per effect, and the empty row: 2 effects give 4 rows.
    return rowIndex - firstRowIndex
}
