package ixlavik.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveData
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.PirateImplantSet
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.TacticalModeType
import eve.data.ordering.AGENCY_BOOSTER_COMPARATOR
import eve.data.ordering.CLASSIC_BOOSTER_COMPARATOR
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.utils.ValueByEnum
import kotlinx.coroutines.Deferred
import ixlavik.fitting.Fit
import ixlavik.fitting.Module
import ixlavik.fitting.Ship
import ixlavik.fitting.canDroneTypeBeFitted
import ixlavik.utils.autoSuggest
import ixlavik.utils.filterResults
import ixlavik.utils.getOrWaitForCompleted
import ixlavik.utils.getValue
import ixlavik.utils.onBackgroundThread

class EveAutoSuggest(private val eveData: EveData) {

    /**
     * Shorter names sort first and names of equal length sort alphabetically, so "Web" comes
     * before "Webs" and "Aab" before "Abb".
     */
    private val stdAutoSuggestComparator =
        compareBy<EveItemType> { it.name.length } then compareBy<EveItemType> { it.name }

    // Ship Types
    val shipTypes by onBackgroundThread {
        autoSuggest(
            items = eveData.shipTypes,
            minCharsToMatch = 2,
            getItemName = { it.name }
        )
    }

    // Module Types
    private val moduleNamesBySlot = eveData.moduleTypes
        .groupBy { it.slotType to it.rigSize }
        .mapValues { (_, moduleTypes) ->
            onBackgroundThread {
                // One suggester per (slot type, rig size) pair, built off the main thread. Modules
                // outside the rig slot are grouped under whatever rigSize they carry.
                autoSuggest(
                    items = moduleTypes,
                    minCharsToMatch = 2,
                    getItemName = { it.name },
                    comparator = stdAutoSuggestComparator,
                    expandQueryToHandleTypos = true
                )
            }
        }

    // Charge Types
    private val CHARGE_TYPE_AUTOSUGGEST_COMPARATOR = compareBy<ChargeType> {
        // Lower rank sorts earlier. The first matching branch wins, so a charge that passes the
        // navy/faction check ranks 0 even if it also matches a later branch.
        when {
            // Faction level charges and Navy Issue charges:
            eveData.isEmpireNavyFactionItem(it) -> 0
            // T1 charges:
            it.metaGroupId == eveData.metaGroups.tech1.id -> 1
            // T2 charges:
            it.metaGroupId == eveData.metaGroups.tech2.id -> 2
            // Low Tier pirate faction charges:
            eveData.isLowTierPirateFactionItem(it) -> 3
            // Other charges:
            else -> 4
        }
    }

    // Drone Types
    private val droneTypes by onBackgroundThread {
        autoSuggest(
            items = eveData.droneTypes,
            minCharsToMatch = 2,
            getItemName = { it.name },
            comparator = stdAutoSuggestComparator,
            expandQueryToHandleTypos = true
        )
    }
    
    // Cargo Item Types
    val cargoItemTypes by onBackgroundThread {
        autoSuggest(
            items = eveData.cargoItemTypes,
            minCharsToMatch = 2,
            getItemName = { it.name },
            comparator = compareBy<EveItemType> { it !is ChargeType } then Comparator<EveItemType> { a, b ->
                if (a is ChargeType && b is ChargeType) {
                    // Two charges compare by rank alone, so charges of the same rank compare as
                    // equal.
                    CHARGE_TYPE_AUTOSUGGEST_COMPARATOR.compare(a, b)
                } else {
                    // Reached only when neither item is a charge, since the first comparator
                    // already orders a charge before any non-charge.
                    val stdComparatorResult = stdAutoSuggestComparator.compare(a, b)
                    if (stdComparatorResult != 0) {
                        stdComparatorResult
                    } else {
                        a.name.compareTo(b.name)
                    }
                }
            }
        )
    }
    
    // Implant Types
    val implantTypes by onBackgroundThread {
        // Each comparator only breaks ties left by the one before it, and the name is the final
        // tie-breaker.
        autoSuggest(
            items = eveData.implantTypes,
            minCharsToMatch = 2,
            getItemName = { it.name },
            comparator = IMPLANT_NUMBERS_COMPARATOR then LEARNING_IMPLANTS_COMPARATOR then
                    SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR then SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR then
                    compareBy<ImplantType> { it.name }
        )
    }

    // Pirate Implant Sets
    val pirateImplantSets by onBackgroundThread {
        autoSuggest(
            items = eveData.implantTypes.pirateSets,
            minCharsToMatch = 2,
            getItemName = { it.name },
            comparator = compareBy<PirateImplantSet>({ it.name.length }, { it.name })
        )
    }

    // Booster Types
    val boosterTypes by onBackgroundThread {
        autoSuggest(
            items = eveData.boosterTypes,
            minCharsToMatch = 2,
            getItemName = { it.name },
            comparator = CLASSIC_BOOSTER_COMPARATOR then AGENCY_BOOSTER_COMPARATOR
                    then compareBy<BoosterType> { it.name }
        )
    }

    // Tactical Mode Types
    private val tacticalModesByShipType =
        eveData.tacticalModeTypesByShipType.mapValues { (_, tacticalModeTypes) ->
            onBackgroundThread {
                // Matching uses the short name, and one typed character is enough to get results.
                autoSuggest(
                    items = tacticalModeTypes.values,
                    minCharsToMatch = 1,
                    getItemName = { tacticalModeType -> tacticalModeType.shortName() },
                    comparator = compareBy<TacticalModeType> { it.name }
                )
            }
        }

    // Subsystem Types
    @Suppress("DeferredIsResult")
    private val subsystemTypesByShipTypeAndKind
            : Map<ShipType, ValueByEnum<SubsystemType.Kind, Deferred<suspend (String) -> List<SubsystemType>>>> =
        eveData.subsystemTypeByShipType.mapValues { (_, subsystemTypeByKind) ->
            ValueByEnum(
                SubsystemType.Kind.values().map { subsystemKind ->
                    onBackgroundThread {
                        // One deferred suggester per kind, listed in Kind.values() order. Matching
                        // uses the short name, and one typed character is enough.
                        autoSuggest(
                            items = subsystemTypeByKind[subsystemKind],
                            minCharsToMatch = 1,
                            getItemName = { subsystemType -> subsystemType.shortName(false) },
                            comparator = compareBy<SubsystemType> { it.name }
                        )
                    }
                }.toTypedArray()
            )
        }

    // Hostile Modules and Drones
    val hostileModulesAndDrones by filteredModulesAndDrones { item ->
        eveData.isOffensive(item) && (
                item !is ModuleType || eveData.auxiliaryShipType.canFit(item)
                )
    }

    // Friendly Modules and Drones
    val friendlyModulesAndDrones by filteredModulesAndDrones { item ->
        eveData.isAssistive(item) && (
                item !is ModuleType || eveData.auxiliaryShipType.canFit(item)
                )
    }


    /**
     * Handles the auto suggest result for modules filtered by [ModuleSlotType].
     * Will auto-update when ship characteristics that affect what modules you can equip changes.
     * The module [replaced] (none if null) doesn't count against the limits.
     */

    @Composable
    fun rememberForModules(ship: Ship, slotType: ModuleSlotType, replaced: Module?): suspend (String) -> List<ModuleType> {
        // Only rig slots look up by the hull's rig size; every other slot looks up with a null rig
        // size. getValue throws if no group has that key. The hull's rig size is read only for RIG.
        val moduleTypeAutoSuggest = moduleNamesBySlot.getValue(
            slotType to (if (slotType == ModuleSlotType.RIG) ship.type.fitting.rigSize else null)
        ).getOrWaitForCompleted()

        // The ship's canFitModuleKeys are spread into the remember keys, so the filter is rebuilt
        // whenever any of them changes.
        return remember(ship, slotType, replaced, *ship.canFitModuleKeys.toTypedArray()) {
            filterResults(moduleTypeAutoSuggest) { ship.canFit(it, ship.fit.modules.all - setOfNotNull(replaced)) }
        }
    }

    /**
     * Handles the auto suggest result for charges suited for a specific [moduleType].
     */

    @Composable
    fun rememberForChargeTypes(moduleType: ModuleType): suspend (String) -> List<ChargeType> {
        // Built during composition rather than on a background thread, and rebuilt only when
        // moduleType changes.
        return remember(moduleType) {
            autoSuggest(
                items = eveData.chargesForModule(moduleType),
                minCharsToMatch = 1,
                getItemName = { it.name },
                comparator = CHARGE_TYPE_AUTOSUGGEST_COMPARATOR
            )
        }
    }

    /**
     * Handles the auto suggest result for drones suited for a specific [Fit].
     * Will auto-update when the fit's drone bandwidth, capacity or active drone limit change.
     */

    @Composable
    fun rememberForDroneTypes(fit: Fit): suspend (String) -> List<DroneType> {
        // The totals are read into plain values so that remember compares them by value and
        // rebuilds the filter when any of them changes.
        val fitBandwidth = fit.drones.bandwidth.total.toDouble()
        // toInt() truncates a fractional capacity, so 12.9 becomes 12.
        val fitCapacity = fit.drones.capacity.total.toInt()
        val maxActiveDrones = fit.drones.activeCount.total.toInt()

        return remember(fitBandwidth, fitCapacity, maxActiveDrones) {
            filterResults(droneTypes) { droneType ->
                canDroneTypeBeFitted(droneType, fitBandwidth, fitCapacity, maxActiveDrones)
            }
        }
    }

    /**
     * Handles the auto suggest result for implants suited for a specific [implantSlot].
     */

    @Composable
    fun rememberForImplantTypes(implantSlot: Int): suspend (String) -> List<ImplantType> {
        // The filter is rebuilt only when the slot number changes.
        return remember(implantSlot) {
            filterResults(implantTypes) {
                it.slot == implantSlot
            }
        }
    }

    /**
     * Handles the auto suggest result for boosters suited for a specific [boosterSlot].
     */

    @Composable
    fun rememberForBoosterTypes(boosterSlot: Int): suspend (String) -> List<BoosterType> {
        return remember(boosterSlot) {
            filterResults(boosterTypes) {
                it.slot == boosterSlot
            }
        }
    }

    /**
     * Returns the auto suggest result for tactical mode types for a specific [shipType].
     */

    fun tacticalModes(shipType: ShipType): suspend (String) -> List<TacticalModeType> {
        // A ship type with no tactical modes has no entry in this map and throws here.
        val deferred = tacticalModesByShipType[shipType]
            ?: throw IllegalArgumentException("The ship type $shipType does not use tactical modes")

        return deferred.getOrWaitForCompleted()
    }

    /**
     * Returns the auto suggest result for subsystem types for a specific [shipType] & [subsystemKind].
     */

    fun subsystemTypes(shipType: ShipType, subsystemKind: SubsystemType.Kind): suspend (String) -> List<SubsystemType> {
        // A ship type with no subsystems gives null here and throws.
        val deferred = subsystemTypesByShipTypeAndKind[shipType]?.get(subsystemKind)
            ?: throw IllegalArgumentException("Ship type $shipType cannot fit subsystems of kind $subsystemKind")

        return deferred.getOrWaitForCompleted()
    }

    /**
     * Builds a property delegate for an auto suggest result of modules and drones defined
     *  by the [filterPredicate].
     */

    private fun filteredModulesAndDrones(
        filterPredicate: (ModuleOrDroneType) -> Boolean
    ) = onBackgroundThread {
            // Modules and drones go through the same predicate and are joined with modules first;
            // the comparator then decides the final order.
            autoSuggest(
                items = eveData.moduleTypes.filter(filterPredicate) +
                        eveData.droneTypes.filter(filterPredicate),
                minCharsToMatch = 2,
                getItemName = { it.name },
                comparator = stdAutoSuggestComparator,
                expandQueryToHandleTypos = true
            )
        }
}
