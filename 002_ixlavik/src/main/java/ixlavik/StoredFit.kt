package ixlavik

import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import ixlavik.fitting.Fit
import ixlavik.fitting.FittingEngine
import ixlavik.fitting.Module
import kotlinx.serialization.Serializable

/**
 * A fit as it is saved, copied and imported: its items by type id.
 */
@Serializable
data class StoredFit(
    val fitId: Int,
    val name: String,
    val shipTypeId: Int,
    /** Null for the default skill set. */
    val skillSetId: Int? = null,
    /** The modules of each rack, by slot; null for an empty slot. */
    val modules: Map<ModuleSlotType, List<StoredModule?>> = emptyMap(),
    val subsystemTypeIds: List<Int> = emptyList(),
    val tacticalModeTypeId: Int? = null,
    val drones: List<StoredDroneGroup> = emptyList(),
    val cargo: List<StoredCargoItem> = emptyList(),
    val implants: List<StoredImplant> = emptyList(),
    val boosters: List<StoredBooster> = emptyList(),
    val remoteEffects: List<StoredRemoteEffect> = emptyList(),
) {

    /**
     * A slot type missing from the map gives an empty rack.
     */
    fun rack(slotType: ModuleSlotType): List<StoredModule?> = modules[slotType].orEmpty()

    /** The ids of the fits this fit's remote effects come from. */
    internal val remoteFitIds: List<Int>
        get() = remoteEffects.mapNotNull { it.sourceFitId }
}

/** A fitted module; a null [state] lets the engine choose (active if it can be, else online). */
@Serializable
data class StoredModule(val typeId: Int, val state: Module.State? = null, val chargeTypeId: Int? = null)

/**
 * Missing fields decode to their defaults, so drones load active and implants and boosters load
 * enabled.
 */
@Serializable
data class StoredDroneGroup(val typeId: Int, val size: Int, val active: Boolean = true)

/**
 * amount is how many of the type the cargohold holds.
 */
@Serializable
data class StoredCargoItem(val typeId: Int, val amount: Int)

@Serializable
data class StoredImplant(val typeId: Int, val enabled: Boolean = true)

/** A booster; its active side effects by the id of the attribute each penalizes. */
@Serializable
data class StoredBooster(val typeId: Int, val enabled: Boolean = true, val activeSideEffects: List<Int> = emptyList())

/**
 * An effect on the fit from another saved fit ([sourceFitId]), or from an auxiliary fit that exists only for this
 * effect ([auxiliaryFit]).
 */
@Serializable
data class StoredRemoteEffect(
    val hostile: Boolean,
    val enabled: Boolean = true,
    val sourceFitId: Int? = null,
    val auxiliaryFit: StoredFit? = null,
)

/** The type of [typeId] if it is a [T]; null if the data has no such type (it changed since the fit was saved). */
private inline fun <reified T : EveItemType> EveData.typeOrNull(typeId: Int): T? =
    runCatching { itemType(typeId) }.getOrNull() as? T

/**
 * The stored form of [fit]: the fit's items now, with the id, name and skill set of [stored] and the ids of the saved
 * fits its remote effects come from, given by [fitIdOf] (null for an auxiliary fit).
 */
internal fun storedFitOf(fit: Fit, stored: StoredFit, fitIdOf: (Fit) -> Int?): StoredFit = stored.copy(
    shipTypeId = fit.ship.type.itemId,
    modules = ModuleSlotType.entries.associateWith { slotType ->
        val fitted = fit.modules.all.filter { it.slotType == slotType }
        // The rack is as long as the ship's slot count or one past the highest fitted index,
        // whichever is larger. With 3 slots and a module at index 4, 5 entries are saved; with
        // nothing fitted, -1 + 1 = 0 and the slot count alone counts.
        val slotCount = maxOf(fit.modules.slotCount(slotType), (fitted.maxOfOrNull { it.slotIndex } ?: -1) + 1)
        // Each index holds that slot's module or null, so slot positions survive saving.
        List(slotCount) { index ->
            fit.modules.inSlot(slotType, index)?.let { StoredModule(it.type.itemId, it.state, it.loadedCharge?.type?.itemId) }
        }
    },
    subsystemTypeIds = fit.subsystemByKind?.values?.map { it.type.itemId }.orEmpty(),
    tacticalModeTypeId = fit.tacticalMode?.type?.itemId,
    drones = fit.drones.all.map { StoredDroneGroup(it.type.itemId, it.size, it.active) },
    cargo = fit.cargohold.contents.map { StoredCargoItem(it.type.itemId, it.amount) },
    implants = fit.implants.fitted.map { StoredImplant(it.type.itemId, it.enabled) },
    boosters = fit.boosters.fitted.map { booster ->
        StoredBooster(
            booster.type.itemId,
            booster.enabled,
            booster.type.sideEffects.filter(booster::isSideEffectActive).map { it.penalizedAttribute.id }
        )
    },
    remoteEffects = (fit.hostileEffects + fit.friendlyEffects).map { effect ->
        val sourceFitId = fitIdOf(effect.source)
        // A source with a saved fit id is stored by id only; any other source is nested whole as
        // an auxiliary fit with id 0 and an empty name, its own remote effects stored the same
        // way.
        StoredRemoteEffect(
            hostile = effect.hostile,
            enabled = effect.enabled,
            sourceFitId = sourceFitId,
            auxiliaryFit = if (sourceFitId == null) storedFitOf(effect.source, StoredFit(0, "", 0), fitIdOf) else null
        )
    }
)

/**
 * Creates the engine fit of [stored], without its remote effects (see [addRemoteEffects]). Items whose type the data
 * no longer has, or that no longer fit where they were, are left out.
 */
internal fun FittingEngine.ModificationScope.newFit(
    stored: StoredFit,
    eveData: EveData,
    skillLevels: (skillId: Int) -> Int
): Fit {
    // The ship is created first; subsystems and the tactical mode are set before the modules, and
    // each is kept only if it belongs to this ship type.
    val fit = newFit(eveData.shipType(stored.shipTypeId), skillLevels)
    for (subsystemType in stored.subsystemTypeIds.mapNotNull { eveData.typeOrNull<SubsystemType>(it) }) {
        if (subsystemType.shipType == fit.ship.type)
            setSubsystem(fit, subsystemType)
    }
    stored.tacticalModeTypeId?.let { eveData.typeOrNull<TacticalModeType>(it) }?.let { modeType ->
        if (modeType.shipType == fit.ship.type)
            setTacticalMode(fit, modeType)
    }
    for ((slotType, rack) in stored.modules) {
        rack.forEachIndexed { slotIndex, storedModule ->
            val moduleType = storedModule?.let { eveData.typeOrNull<ModuleType>(it.typeId) }
            // A module whose type now goes in another rack is dropped, not moved.
            if ((moduleType == null) || (moduleType.slotType != slotType))
                return@forEachIndexed
            // The stored slot index is kept, so empty slots before it stay empty.
            val module = fitModule(fit, slotType, slotIndex, moduleType, storedModule.state)
            // A charge whose type is gone is dropped, and its module is kept.
            storedModule.chargeTypeId?.let { eveData.typeOrNull<ChargeType>(it) }?.let { setCharge(module, it) }
        }
    }
    for (drone in stored.drones)
        eveData.typeOrNull<DroneType>(drone.typeId)?.let { addDroneGroup(fit, it, drone.size, drone.active) }
    for (item in stored.cargo)
        eveData.typeOrNull<EveItemType>(item.typeId)?.let { addCargoItem(fit, it, item.amount) }
    for (implant in stored.implants)
        eveData.typeOrNull<ImplantType>(implant.typeId)?.let { fitImplant(fit, it, implant.enabled) }
    for (storedBooster in stored.boosters) {
        // A booster whose type is gone is skipped, along with its side effects.
        val boosterType = eveData.typeOrNull<BoosterType>(storedBooster.typeId) ?: continue
        val booster = fitBooster(fit, boosterType, storedBooster.enabled)
        // Side effects are matched by penalized attribute id; ids this type no longer has are
        // ignored.
        for (sideEffect in boosterType.sideEffects.filter { it.penalizedAttribute.id in storedBooster.activeSideEffects })
            setSideEffectActive(booster, sideEffect, true)
    }
    return fit
}

/**
 * Adds to [fit] the remote effects of [stored]; those from saved fits come from the loaded fits given by [fitById]
 * (null for a fit that no longer exists, whose effect is left out).
 */
internal fun FittingEngine.ModificationScope.addRemoteEffects(
    fit: Fit,
    stored: StoredFit,
    eveData: EveData,
    skillLevels: (skillId: Int) -> Int,
    fitById: (Int) -> Fit?
) {
    for (effect in stored.remoteEffects) {
        // A loaded source fit takes precedence; a saved id whose fit is gone falls back to the
        // auxiliary fit, if any, else the effect is skipped. Auxiliary fits use this fit's skill
        // levels and get no remote effects of their own.
        val source = effect.sourceFitId?.let(fitById)
            ?: effect.auxiliaryFit?.let { newFit(it, eveData, skillLevels) }
            ?: continue
        if (effect.hostile)
            addHostileEffect(fit, source, effect.enabled)
        else
            addFriendlyEffect(fit, source, effect.enabled)
    }
}
