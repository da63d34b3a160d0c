package eve.data

import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/**
 * The game's static data, loaded once by [load] and immutable after.
 */
class EveData internal constructor(
    val attributes: Attributes,
    val marketGroups: MarketGroups,
    private val itemTypes: List<EveItemType>,
    pirateSets: List<PirateImplantSet>,
    auxiliaryShipTypeId: Int,
) {

    /**
     * Must stay above auxiliaryShipType, whose initializer calls shipType and reads this map. If
     * two types share an id, the last one wins.
     */
    private val itemTypeById = itemTypes.associateBy { it.itemId }

    /**
     * Fixed ids and names, not read from the data file.
     */
    val metaGroups = MetaGroups()

    /**
     * If two types share a name, the last one wins. This map includes the auxiliary hull;
     * shipTypeByName does not.
     */
    val itemTypeByName: Map<String, EveItemType> = itemTypes.associateBy { it.name }

    /** Throws [NoSuchElementException] if there is no type with that id. */
    fun itemType(itemId: Int): EveItemType = itemTypeById.getValue(itemId)

    /** Throws [NoSuchElementException] if there is no skill with that id. */
    fun skillType(skillId: Int): SkillType = itemTypeById[skillId] as? SkillType ?: throw NoSuchElementException("No skill $skillId")

    /** Throws [NoSuchElementException] if there is no ship with that id. */
    fun shipType(shipTypeId: Int): ShipType = itemTypeById[shipTypeId] as? ShipType ?: throw NoSuchElementException("No ship $shipTypeId")

    /** The hidden hull that hosts remote effects picked as a bare module or drone. */
    val auxiliaryShipType: ShipType = shipType(auxiliaryShipTypeId)

    /** The character, whose attributes skills and implants modify. */
    val characterType: EveItemType = itemTypes.single { it.groupId == CHARACTER_GROUP_ID }

    /**
     * Property initializers run top to bottom. auxiliaryShipType and characterType must be
     * declared above the properties that use them, or those would read them before they are set.
     */
    val skillTypes: List<SkillType> = itemTypes.filterIsInstance<SkillType>()

    /**
     * This removes the auxiliary hull by item id from the list and from shipTypeByName.
     * shipType(id) still finds it.
     */
    val shipTypes: List<ShipType> = itemTypes.filterIsInstance<ShipType>() - auxiliaryShipType

    val shipTypeByName: Map<String, ShipType> = shipTypes.associateBy { it.name }

    val moduleTypes: List<ModuleType> = itemTypes.filterIsInstance<ModuleType>()

    val chargeTypes: List<ChargeType> = itemTypes.filterIsInstance<ChargeType>()

    val droneTypes: List<DroneType> = itemTypes.filterIsInstance<DroneType>()

    val implantTypes = ImplantTypes(itemTypes.filterIsInstance<ImplantType>(), pirateSets)

    val boosterTypes: List<BoosterType> = itemTypes.filterIsInstance<BoosterType>()

    /** The types that can be put in a cargo hold: all but ships, skills, tactical modes and the character. */
    val cargoItemTypes: List<EveItemType> = itemTypes.filter {
        (it !is ShipType) && (it !is SkillType) && (it !is TacticalModeType) && (it != characterType)
    }

    /**
     * Loading throws unless each such hull has exactly one mode of every kind. Hulls without modes
     * are absent, so tacticalModeTypesOrNull gives null for them.
     */
    val tacticalModeTypesByShipType: Map<ShipType, ValueByEnum<TacticalModeType.Kind, TacticalModeType>> =
        itemTypes.filterIsInstance<TacticalModeType>().groupBy { it.shipType }.mapValues { (_, modes) ->
            valueByEnum { kind -> modes.single { it.kind == kind } }
        }

    fun tacticalModeTypesOrNull(shipType: ShipType) = tacticalModeTypesByShipType[shipType]

    /**
     * Hulls without subsystems are absent. A kind the hull has no subsystem of maps to an empty
     * list.
     */
    val subsystemTypeByShipType: Map<ShipType, ValueByEnum<SubsystemType.Kind, List<SubsystemType>>> =
        itemTypes.filterIsInstance<SubsystemType>().groupBy { it.shipType }.mapValues { (_, subsystems) ->
            valueByEnum { kind -> subsystems.filter { it.kind == kind } }
        }

    /**
     * The charges of one of the module's charge groups, of its charge size (if it has one), that fit in it.
     */
    fun chargesForModule(moduleType: ModuleType): List<ChargeType> = chargeTypes.filter {
        (it.groupId in moduleType.chargeGroupIds) &&
                ((moduleType.chargeSize == null) || (it.chargeSize == moduleType.chargeSize)) &&
                (it.volume <= moduleType.capacity)
    }

    /** Whether the module or drone has a hostile projected effect. */
    fun isOffensive(item: ModuleOrDroneType) = item.effects.any { it.projected == Projection.HOSTILE }

    /** Whether the module or drone has a friendly projected effect. */
    fun isAssistive(item: ModuleOrDroneType) = item.effects.any { it.projected == Projection.FRIENDLY }

    companion object {

        /**
         * characterType uses single, so the data must hold exactly one type in this group, or
         * construction throws.
         */
        internal const val CHARACTER_GROUP_ID = 1

        /**
         * Loads the game data shipped with the program.
         */
        fun load(): EveData = EveDataLoader.load()
    }
}

/**
 * The implant types, and the pirate implant sets they make.
 */
class ImplantTypes internal constructor(
    implantTypes: List<ImplantType>,
    val pirateSets: List<PirateImplantSet>,
) : List<ImplantType> by implantTypes {

    /**
     * An implant listed in two sets maps to the set listed last.
     */
    private val pirateSetByImplantType = pirateSets.flatMap { set -> set.implantTypes.map { it to set } }.toMap()

    /** The pirate set the implant belongs to, null if none. */
    fun pirateSetOrNull(implantType: ImplantType) = pirateSetByImplantType[implantType]
}

class MetaGroup internal constructor(val id: Int, val name: String)

class MetaGroups internal constructor() {
    val tech1 = MetaGroup(1, "Tech I")
    val tech2 = MetaGroup(2, "Tech II")
    val faction = MetaGroup(4, "Faction")
}

/**
 * A group of the market tree; [parentId] is null for the roots.
 */
class MarketGroup internal constructor(val id: Int, val parentId: Int?, val name: String, val iconId: Int?) {
    /**
     * Equal by id, as the lookups and isAncestorOf rely on.
     */
    override fun equals(other: Any?) = (other is MarketGroup) && (id == other.id)
    override fun hashCode() = id
    override fun toString() = name
}

/**
 * The market tree.
 */
class MarketGroups internal constructor(
    private val all: List<MarketGroup>,
    itemTypes: List<EveItemType>,
    boostersId: Int,
    filamentsId: Int,
    attributeEnhancersId: Int,
) {

    private val byId = all.associateBy { it.id }
    /**
     * The roots are grouped under the null key, which rootGroups reads.
     */
    private val childrenById = all.groupBy { it.parentId }
    private val itemTypesById = itemTypes.filter { it.marketGroupId != null }.groupBy { it.marketGroupId }

    operator fun get(id: Int): MarketGroup = byId.getValue(id)

    val rootGroups: List<MarketGroup> get() = childrenById[null] ?: emptyList()

    fun children(group: MarketGroup): List<MarketGroup> = childrenById[group.id] ?: emptyList()

    fun itemTypes(group: MarketGroup): List<EveItemType> = itemTypesById[group.id] ?: emptyList()

    /**
     * These throw at construction if the data lacks any of the three ids. They must follow byId,
     * which get reads.
     */
    val boosters = get(boostersId)
    val filaments = get(filamentsId)
    val attributeEnhancers = get(attributeEnhancersId)

    /** Whether [ancestor] is [group] or one of its parents. */
    fun isAncestorOf(ancestor: MarketGroup, group: MarketGroup): Boolean =
        generateSequence(group) { it.parentId?.let(byId::get) }.any { it == ancestor }
}
