/*
 * Keeps every open fit and applies edits to them, then recomputes their attribute values. modify
 * takes a mutex, switches to the Main dispatcher and runs its block inside a mutable snapshot. The
 * block's ModificationScope methods write Compose state and record each fit they touch. recompute
 * then widens that set to the fits whose remote effects come from a touched fit, runs one
 * Calculation over all of them, and publishes each item's properties. All of this happens before
 * the snapshot is applied, so observers see the edits and the new values together. The engine also
 * caches an attribute lookup by name and each type's required skill ids.
 */
package ixlavik.fitting

import androidx.compose.runtime.snapshots.Snapshot
import eve.data.Attribute
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleState
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.utils.ValueByEnum
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Computes the attribute values of fits from the game data, and edits them.
 */
class FittingEngine(internal val eveData: EveData) {

    /**
     * associateBy keeps the last attribute for any name that appears more than once.
     */
    private val attributeByName = eveData.attributes.associateBy { it.name }

    internal fun attributeOrNull(name: String): Attribute<*>? = attributeByName[name]

    /**
     * Filled lazily by requiredSkillIds: each type's set is computed once and then reused.
     */
    private val requiredSkillIdsByType = HashMap<EveItemType, Set<Int>>()

    /**
     * The skills the type requires, with their prerequisites.
     */
    internal fun requiredSkillIds(type: EveItemType): Set<Int> = requiredSkillIdsByType.getOrPut(type) {
        // Each requirement contributes its own skill id plus, recursively, the ids its skill type
        // requires. A skill id not found among skillTypes contributes only itself. Example: if the
        // type needs skill A and A needs B, the result is {A, B}.
        type.requiredSkills.flatMap { requirement ->
            val skillType = eveData.skillTypes.firstOrNull { it.itemId == requirement.skillId }
            listOf(requirement.skillId) + (skillType?.let { requiredSkillIds(it) } ?: emptySet())
        }.toSet()
    }

    /**
     * Makes modify calls wait for each other, so one block and its recompute finish before the
     * next block starts.
     */
    private val mutex = Mutex()

    /**
     * The fits made by newFit and not yet removed; recompute scans this list to find the targets
     * of remote effects.
     */
    private val fits = mutableListOf<Fit>()

    /**
     * Incremented before each Calculation, so every recompute runs with a new pass number.
     */
    private var pass = 0

    /**
     * Runs [block], serialized with all other modifications, then recomputes once every fit it changed and every fit
     * these affect, and publishes the changes and the new values at once, on the UI thread: the windows' recomposer
     * can miss a change published on another thread while it recomposes.
     */
    suspend fun <T> modify(block: ModificationScope.() -> T): T = mutex.withLock {
        withContext(Dispatchers.Main) {
            // Writes to snapshot state inside this block stay invisible elsewhere until it
            // returns, and then they are applied together. If the block throws, the snapshot is
            // discarded instead of applied.
            Snapshot.withMutableSnapshot {
                val scope = ModificationScope()
                val result = scope.block()
                // Runs inside the same snapshot, so the recomputed values are published together
                // with the edits that caused them.
                recompute(scope.changedFits)
                result
            }
        }
    }

    private fun recompute(changedFits: Set<Fit>) {
        // The changed fits, and the fits they affect, directly or not
        val affected = LinkedHashSet(changedFits)
        // Breadth-first walk over remote effects. A fit is a target of the current source if any
        // of its hostile or friendly effects comes from that source. Example: A changed, B has a
        // hostile effect from A, and C has a friendly effect from B, so affected becomes {A, B,
        // C}.
        val queue = ArrayDeque(changedFits)
        while (queue.isNotEmpty()) {
            val source = queue.removeFirst()
            for (fit in fits) {
                val isTarget = (fit.hostileEffects + fit.friendlyEffects).any { it.source == source }
                // add returns false for a fit already present, so each fit is queued at most once
                // and the loop ends even when effects form a cycle.
                if (isTarget && affected.add(fit))
                    queue.add(fit)
            }
        }
        // One calculation covers every affected fit at once, since their values depend on each
        // other through remote effects.
        val calculation = Calculation(++pass, affected).apply { run() }
        for (fit in affected) {
            for (item in fit.items) {
                item.allProperties.forEach { it.publish() }
                // Items missing from the calculation's map get an empty set, which clears any set
                // left from an earlier pass.
                item.affectedPropertiesState.value = calculation.affectedProperties[item] ?: emptySet()
            }
        }
    }

    /**
     * The edits of fits. Each is idempotent; undo calls an edit again with the earlier value.
     */
    inner class ModificationScope internal constructor() {

        /**
         * Insertion-ordered; marking a fit twice keeps a single entry.
         */
        internal val changedFits = LinkedHashSet<Fit>()

        private fun changed(fit: Fit) {
            changedFits.add(fit)
        }

        fun newFit(shipType: ShipType, skillLevels: (skillId: Int) -> Int): Fit =
            Fit(this@FittingEngine, shipType, skillLevels).also {
                // Marking the new fit changed makes the enclosing modify compute its values before
                // they are published.
                fits.add(it)
                changed(it)
            }

        /** Removes the fit, and its effects on other fits. */
        fun removeFit(fit: Fit) {
            // Every remaining fit is marked changed, even one that had no effect from the removed
            // fit.
            fits.remove(fit)
            for (other in fits) {
                other.hostileEffectsState.value = other.hostileEffects.filter { it.source != fit }
                other.friendlyEffectsState.value = other.friendlyEffects.filter { it.source != fit }
                changed(other)
            }
        }

        fun setSkillSet(fit: Fit, skillLevels: (skillId: Int) -> Int) {
            fit.skillLevelsState.value = skillLevels
            changed(fit)
        }

        /**
         * Fits a module of [moduleType] in the slot, replacing the one there. The [state] by default is active if the
         * module can be active, else online.
         */
        fun fitModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int, moduleType: ModuleType, state: Module.State? = null): Module {
            // Throws IllegalArgumentException; inside modify this discards the block's state
            // writes.
            require(moduleType.slotType == slotType) { "$moduleType doesn't go in a $slotType slot" }
            // A module counts as able to be active when any of its effects needs at least the
            // ACTIVE state.
            val canBeActive = moduleType.effects.any { it.state >= ModuleState.ACTIVE }
            val module = Module(fit, moduleType, slotType, slotIndex,
                state ?: if (canBeActive) Module.State.ACTIVE else Module.State.ONLINE)
            // Drops whatever module sat in the same slot. The list is then kept sorted by slot
            // type, then by index; for example, fitting high slot 2 replaces the old high-2 module
            // and keeps it after high 1.
            val others = fit.modules.all.filter { (it.slotType != slotType) || (it.slotIndex != slotIndex) }
            fit.modules.state.value = (others + module).sortedWith(compareBy({ it.slotType }, { it.slotIndex }))
            changed(fit)
            return module
        }

        fun removeModule(fit: Fit, slotType: ModuleSlotType, slotIndex: Int) {
            // Removing from an empty slot still marks the fit changed.
            fit.modules.state.value = fit.modules.all.filter { (it.slotType != slotType) || (it.slotIndex != slotIndex) }
            changed(fit)
        }

        fun setState(module: Module, state: Module.State) {
            module.stateState.value = state
            changed(module.fit)
        }

        /**
         * Always builds a new Charge, which replaces any charge already loaded.
         */
        fun setCharge(module: Module, chargeType: ChargeType): Charge =
            Charge(module.fit, chargeType, module).also {
                module.chargeState.value = it
                changed(module.fit)
            }

        fun removeCharge(module: Module) {
            module.chargeState.value = null
            changed(module.fit)
        }

        fun addDroneGroup(fit: Fit, droneType: DroneType, size: Int, active: Boolean = true, index: Int? = null): DroneGroup =
            DroneGroup(fit, droneType, size, active).also {
                // A null index appends. Otherwise the group is inserted at that position: with [X,
                // Y] and index 1 the list becomes [X, new, Y]. An index past the end throws
                // IndexOutOfBoundsException.
                fit.drones.state.value = fit.drones.all.toMutableList().apply { add(index ?: this.size, it) }
                changed(fit)
            }

        fun removeDroneGroup(fit: Fit, droneGroup: DroneGroup) {
            // List minus removes only the first occurrence of the group.
            fit.drones.state.value = fit.drones.all - droneGroup
            changed(fit)
        }

        fun setSize(droneGroup: DroneGroup, size: Int) {
            droneGroup.sizeState.value = size
            changed(droneGroup.fit)
        }

        fun setActive(droneGroup: DroneGroup, active: Boolean) {
            droneGroup.activeState.value = active
            changed(droneGroup.fit)
        }

        /** Fits the implant, replacing the one in its slot. */
        fun fitImplant(fit: Fit, implantType: ImplantType, enabled: Boolean = true): Implant =
            Implant(fit, implantType, enabled).also { implant ->
                fit.implants.state.value = (fit.implants.fitted.filter { it.type.slot != implantType.slot } + implant)
                    .sortedBy { it.type.slot }
                changed(fit)
            }

        /**
         * Matches on slotIndex, so every fitted implant with that index is removed.
         */
        fun removeImplant(fit: Fit, slotIndex: Int) {
            fit.implants.state.value = fit.implants.fitted.filter { it.type.slotIndex != slotIndex }
            changed(fit)
        }

        fun setEnabled(implant: Implant, enabled: Boolean) {
            implant.enabledMutableState.value = enabled
            changed(implant.fit)
        }

        /** Fits the booster, replacing the one in its slot. */
        fun fitBooster(fit: Fit, boosterType: BoosterType, enabled: Boolean = true): Booster =
            Booster(fit, boosterType, enabled).also { booster ->
                fit.boosters.state.value = (fit.boosters.fitted.filter { it.type.slot != boosterType.slot } + booster)
                    .sortedBy { it.type.slot }
                changed(fit)
            }

        /**
         * Matches on slotIndex, so every fitted booster with that index is removed.
         */
        fun removeBooster(fit: Fit, slotIndex: Int) {
            fit.boosters.state.value = fit.boosters.fitted.filter { it.type.slotIndex != slotIndex }
            changed(fit)
        }

        fun setEnabled(booster: Booster, enabled: Boolean) {
            booster.enabledMutableState.value = enabled
            changed(booster.fit)
        }

        fun setSideEffectActive(booster: Booster, sideEffect: BoosterType.SideEffect, active: Boolean) {
            // getValue throws NoSuchElementException for a side effect that the booster's type
            // doesn't have.
            booster.sideEffectStates.getValue(sideEffect).value = active
            changed(booster.fit)
        }

        /**
         * None of the cargo edits calls changed, so they don't trigger a recompute. Their state
         * writes still go through the snapshot.
         */
        fun addCargoItem(fit: Fit, itemType: EveItemType, amount: Int, index: Int? = null): CargoItem =
            CargoItem(fit, itemType, amount).also {
                fit.cargohold.state.value = fit.cargohold.contents.toMutableList().apply { add(index ?: this.size, it) }
            }

        fun removeCargoItem(fit: Fit, cargoItem: CargoItem) {
            fit.cargohold.state.value = fit.cargohold.contents - cargoItem
        }

        fun setAmount(cargoItem: CargoItem, amount: Int) {
            cargoItem.amountState.value = amount
        }

        /**
         * Replaces the subsystem of [subsystemType]'s kind; throws [IllegalArgumentException] if it's not one of
         * [fit]'s ship.
         */
        fun setSubsystem(fit: Fit, subsystemType: SubsystemType) {
            require(subsystemType.shipType == fit.ship.type) { "$subsystemType doesn't fit ${fit.ship.type}" }
            val current = fit.requiredSubsystemByKind
            // Fitting the subsystem already in place returns without marking the fit changed.
            if (current[subsystemType.kind].type == subsystemType)
                return
            // Rebuilds the value for every kind, in entries order, keeping the current subsystem
            // for each kind except the one replaced.
            fit.subsystemsState.value = ValueByEnum(SubsystemType.Kind.entries.map {
                if (it == subsystemType.kind) Subsystem(fit, subsystemType) else current[it]
            }.toTypedArray())
            changed(fit)
        }

        /**
         * Sets the tactical mode; throws [IllegalArgumentException] if it's not one of [fit]'s ship.
         */
        fun setTacticalMode(fit: Fit, tacticalModeType: TacticalModeType) {
            // A ship without tactical modes gives null here, which fails the check.
            require(fit.eveData.tacticalModeTypesOrNull(fit.ship.type)?.values?.contains(tacticalModeType) == true) {
                "$tacticalModeType is not a mode of ${fit.ship.type}"
            }
            // Choosing the current mode again returns without marking the fit changed.
            if (fit.tacticalMode?.type == tacticalModeType)
                return
            fit.tacticalModeState.value = TacticalMode(fit, tacticalModeType)
            changed(fit)
        }

        fun addHostileEffect(target: Fit, source: Fit, enabled: Boolean = true, index: Int? = null) =
            addRemoteEffect(target, source, true, enabled, index)

        fun addFriendlyEffect(target: Fit, source: Fit, enabled: Boolean = true, index: Int? = null) =
            addRemoteEffect(target, source, false, enabled, index)

        private fun addRemoteEffect(target: Fit, source: Fit, hostile: Boolean, enabled: Boolean, index: Int?): Fit.RemoteEffect {
            // The same code path serves both lists; hostile picks which state is written.
            val state = if (hostile) target.hostileEffectsState else target.friendlyEffectsState
            return Fit.RemoteEffect(source, hostile, enabled).also { effect ->
                state.value = state.value.filter { it.source != source }.toMutableList().apply { add(index ?: this.size, effect) }
                changed(target)
            }
        }

        fun removeHostileEffect(target: Fit, source: Fit) {
            target.hostileEffectsState.value = target.hostileEffects.filter { it.source != source }
            changed(target)
        }

        fun removeFriendlyEffect(target: Fit, source: Fit) {
            target.friendlyEffectsState.value = target.friendlyEffects.filter { it.source != source }
            changed(target)
        }

        fun setEnabled(remoteEffect: Fit.RemoteEffect, enabled: Boolean) {
            remoteEffect.enabledState.value = enabled
            // Marks every fit that holds this effect in either list, since the effect object
            // itself carries no target.
            fits.filter { remoteEffect in it.hostileEffects || remoteEffect in it.friendlyEffects }.forEach(::changed)
        }
    }
}
