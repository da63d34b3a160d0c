package ixlavik.ui.fiteditor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.BoosterType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine

/**
 * A booster type and whether the booster is enabled.
 */
data class BoosterInfo(val type: BoosterType, val enabled: Boolean)

/**
 * Replaces the booster [prev] (none if null) with [new] (none if null), in the slot of their type.
 */
class BoosterReplacement(
    private val fit: Fit,
    private val prev: BoosterInfo?,
    private val new: BoosterInfo?,
) : FitEditingAction {

    /**
     * Revert is perform with the two sides swapped, so perform followed by revert leaves the fit
     * as it was.
     */
    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() = replace(prev, new)

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() = replace(new, prev)

    private fun FittingEngine.ModificationScope.replace(from: BoosterInfo?, to: BoosterInfo?) {
        if (from != null)
            // The booster is removed from the slot of the type being replaced.
            removeBooster(fit, from.type.slotIndex)
        if (to != null)
            fitBooster(fit, to.type, to.enabled)
    }
}

/**
 * Sets whether the side effect of the booster in the slot is active; the booster is looked up each time, as undo and
 * redo may have replaced it.
 */
class SetSideEffectState(
    private val fit: Fit,
    private val slotIndex: Int,
    private val sideEffect: BoosterType.SideEffect,
    val prevState: Boolean,
    val newState: Boolean,
) : FitEditingAction {

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.performEdit() {
        // A booster must be in the slot whenever this is performed or reverted, or the !! throws.
        setSideEffectActive(fit.boosters.inSlot(slotIndex)!!, sideEffect, newState)
    }

    context(FitEditorUndoRedoContext)
    override fun FittingEngine.ModificationScope.revertEdit() {
        setSideEffectActive(fit.boosters.inSlot(slotIndex)!!, sideEffect, prevState)
    }
}

/**
 * The actions of a booster row.
 */
class BoosterSlotActions(
    private val fitBoosterImpl: (BoosterType, Boolean, Boolean) -> Unit,
    val clear: () -> Unit,
    val toggleEnabled: () -> Unit,
) {
    /**
     * Calls that do not ask for the carousel animation do not trigger it.
     */
    fun fitBooster(boosterType: BoosterType, preserveEnabledState: Boolean, triggerCarouselAnimation: Boolean = false) =
        fitBoosterImpl(boosterType, preserveEnabledState, triggerCarouselAnimation)
}

/**
 * The actions of a subsystem row.
 */
class SubsystemActions(private val setSubsystemImpl: (SubsystemType, Boolean) -> Unit) {

    /**
     * Builds actions that make every subsystem change through the undo/redo queue.
     */
    constructor(fit: Fit, undoRedoQueue: FitEditorUndoRedoQueue) :
            this(SubsystemSwitchAction(fit, undoRedoQueue))

    fun setSubsystem(type: SubsystemType, triggerCarouselAnimation: Boolean = false) =
        setSubsystemImpl(type, triggerCarouselAnimation)
}

/**
 * The actions of the tactical mode row.
 */
class TacticalModeActions(private val setTacticalModeImpl: (TacticalModeType, Boolean) -> Unit) {

    fun setTacticalMode(mode: TacticalModeType, triggerCarouselAnimation: Boolean = false) =
        setTacticalModeImpl(mode, triggerCarouselAnimation)
}

@Composable
fun rememberTacticalModeActions(fit: Fit): TacticalModeActions {
    val undoRedoQueue = LocalFitEditorUndoRedoQueue.current
    // Keyed on fit and queue, so the same actions object survives recomposition.
    return remember(fit, undoRedoQueue) {
        TacticalModeActions(TacticalModeSwitchAction(fit, undoRedoQueue))
    }
}
