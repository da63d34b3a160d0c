package eve.data

/**
 * An item type of the game data; the base of all kinds of types, and the type of misc cargo items.
 * Equal by [itemId]; one instance per type.
 */
open class EveItemType internal constructor(
    val itemId: Int,
    val name: String,
    val groupId: Int,
    val marketGroupId: Int?,
    val metaGroupId: Int?,
    val iconId: Int?,
    val isIconRendering: Boolean,
    val traits: String?,
    val description: String?,
    val volume: Double,
    val capacity: Double,
    val requiredSkills: List<SkillRequirement>,
    val attributeValues: AttributeValues,
    val effects: List<Effect>,
) {
    /**
     * Subclasses are built from a parsed base and share its lists and attribute values.
     */
    internal constructor(base: EveItemType) : this(
        base.itemId, base.name, base.groupId, base.marketGroupId, base.metaGroupId, base.iconId, base.isIconRendering,
        base.traits, base.description, base.volume, base.capacity, base.requiredSkills, base.attributeValues,
        base.effects
    )

    /**
     * Equality crosses subclasses: a subclass instance equals a plain EveItemType with the same
     * id.
     */
    override fun equals(other: Any?) = (other is EveItemType) && (itemId == other.itemId)
    override fun hashCode() = itemId
    override fun toString() = name
}

class SkillType internal constructor(base: EveItemType) : EveItemType(base)

class ShipType internal constructor(base: EveItemType, val fitting: Fitting) : EveItemType(base) {

    /** [rigSize]: 1 small, 2 medium, 3 large, 4 capital; null if the hull takes no rigs. */
    class Fitting(val slots: Slots, val turretHardpoints: Int, val launcherHardpoints: Int, val rigSize: Int?)

    class Slots(val high: Int, val med: Int, val low: Int, val rig: Int)

    /**
     * Whether the module fits this hull, from base values: its ship restrictions, its rig size and the hull having a
     * slot of its kind.
     */
    fun canFit(moduleType: ModuleType): Boolean {
        /**
         * A module is restricted as soon as either list is non-empty. It then fits if the hull's
         * group or its type id is listed.
         */
        val restricted = moduleType.canFitShipGroupIds.isNotEmpty() || moduleType.canFitShipTypeIds.isNotEmpty()
        if (restricted && (groupId !in moduleType.canFitShipGroupIds) && (itemId !in moduleType.canFitShipTypeIds))
            return false
        val slots = fitting.slots
        return when (moduleType.slotType) {
            ModuleSlotType.HIGH -> slots.high > 0
            ModuleSlotType.MEDIUM -> slots.med > 0
            ModuleSlotType.LOW -> slots.low > 0
            // Rig sizes must match exactly, and a hull with no rig slots takes no rig at all.
            ModuleSlotType.RIG -> (slots.rig > 0) && (moduleType.rigSize == fitting.rigSize)
        }
    }
}

enum class ModuleSlotType { HIGH, MEDIUM, LOW, RIG }

/**
 * Being sealed, its only subclasses are ModuleType and DroneType, declared here.
 */
sealed class ModuleOrDroneType(base: EveItemType) : EveItemType(base)

/**
 * A module. [rigSize] is null for every module but rigs. The needs are null if the type has no such attribute.
 * [chargeSize] null means charges of any size.
 */
class ModuleType internal constructor(
    base: EveItemType,
    val slotType: ModuleSlotType,
    val hardpoint: Hardpoint?,
    val rigSize: Int?,
    val powerNeed: Double?,
    val cpuNeed: Double?,
    val calibrationNeed: Double?,
    val chargeGroupIds: List<Int>,
    val chargeSize: Int?,
    val maxGroupFitted: Int?,
    val canFitShipGroupIds: List<Int>,
    val canFitShipTypeIds: List<Int>,
) : ModuleOrDroneType(base) {

    enum class Hardpoint { TURRET, LAUNCHER }
}

class DroneType internal constructor(base: EveItemType, val bandwidthUsed: Double) : ModuleOrDroneType(base)

class ChargeType internal constructor(base: EveItemType, val chargeSize: Int?) : EveItemType(base)

/**
 * An implant, in [slot] 1..10. [skillLearningBonus] is the attribute bonus of attribute enhancers, null for others.
 */
class ImplantType internal constructor(base: EveItemType, val slot: Int, val skillLearningBonus: Int?) :
    EveItemType(base) {

    /**
     * Slot 1 is index 0.
     */
    val slotIndex: Int get() = slot - 1
}

enum class ImplantGrade(val displayName: String) { LOW("Low-grade"), MID("Mid-grade"), HIGH("High-grade") }

/**
 * A pirate implant set of one grade, e.g. "Low-grade Crystal", with its implants in slot order.
 */
class PirateImplantSet internal constructor(
    val name: String,
    val grade: ImplantGrade,
    val implantTypes: List<ImplantType>,
) {
    val displayName: String get() = "$name set"
    override fun toString() = name
}

/**
 * A booster, in [slot] (1-based). Its [sideEffects] are not in [effects]: each applies only while active.
 */
class BoosterType internal constructor(base: EveItemType, val slot: Int, val sideEffects: List<SideEffect>) :
    EveItemType(base) {

    val slotIndex: Int get() = slot - 1

    /**
     * A side effect: its [effect] lowers [penalizedAttribute] by the value of its modifier's source attribute.
     */
    class SideEffect internal constructor(val penalizedAttribute: Attribute<*>, val effect: Effect)
}

class SubsystemType internal constructor(base: EveItemType, val kind: Kind, val shipType: ShipType) :
    EveItemType(base) {

    enum class Kind(val displayName: String) {
        CORE("Core"), DEFENSIVE("Defensive"), OFFENSIVE("Offensive"), PROPULSION("Propulsion")
    }
}

class TacticalModeType internal constructor(base: EveItemType, val kind: Kind, val shipType: ShipType) :
    EveItemType(base) {

    enum class Kind { DEFENSE, SHARPSHOOTER, PROPULSION }
}
