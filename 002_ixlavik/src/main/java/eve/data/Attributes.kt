package eve.data

/**
 * A dogma attribute: a named value that item types have, [T] being the kind of value (e.g. `Double`, `Int`).
 * [unit] is the text shown after a raw value, null if none. [stackable] false means multiplicative modifiers to it
 * are stacking-penalized.
 */
class Attribute<T> internal constructor(
    val id: Int,
    val name: String,
    val displayName: String?,
    val unit: String?,
    val defaultValue: Double,
    val stackable: Boolean,
    val highIsGood: Boolean,
) {
    /**
     * Equality is by id alone, so attributes with the same id but different names or value types
     * are equal.
     */
    override fun equals(other: Any?) = (other is Attribute<*>) && (id == other.id)
    /**
     * The hash uses the id, the same as equality.
     */
    override fun hashCode() = id
    /**
     * This gives the internal name, not displayName, which may be null.
     */
    override fun toString() = name
}

/**
 * All the attributes of the game data, by id and by name.
 */
class Attributes internal constructor(private val all: List<Attribute<*>>) : Iterable<Attribute<*>> {

    /**
     * associateBy keeps the last attribute for a repeated id or name.
     */
    private val byId = all.associateBy { it.id }
    private val byName = all.associateBy { it.name }

    /** Throws [NoSuchElementException] if there is no attribute with that id. */
    operator fun get(attributeId: Int): Attribute<*> = byId.getValue(attributeId)

    /** Throws [NoSuchElementException] if there is no attribute with that name. */
    operator fun get(name: String): Attribute<*> = byName.getValue(name)

    /**
     * Iterates in the given list order, including any duplicates that the maps dropped.
     */
    override fun iterator() = all.iterator()
}

/**
 * The base value of one attribute of an item type.
 */
class AttributeValue(val attributeId: Int, val value: Double)

/**
 * The base attribute values of an item type.
 */
class AttributeValues internal constructor(private val values: List<AttributeValue>) : Iterable<AttributeValue> {

    /**
     * For a repeated attribute id, the last value wins here, while iteration still yields every
     * entry.
     */
    private val byId = values.associate { it.attributeId to it.value }

    /** The base value, or null if the type doesn't have the attribute. */
    fun getDoubleValueOrNull(attribute: Attribute<*>): Double? = byId[attribute.id]

    /** The base value, or the attribute's default value if the type doesn't have it. */
    fun getDoubleValue(attribute: Attribute<*>): Double = byId[attribute.id] ?: attribute.defaultValue

    /**
     * Yields the values in the given order, duplicates included.
     */
    override fun iterator() = values.iterator()
}

/**
 * A skill an item type requires, at [level] (1..5).
 */
data class SkillRequirement(val skillId: Int, val level: Int)

/**
 * An effect of an item type: the [modifiers] it applies while the item is in [state] or a higher state, on its own
 * fit or, if [projected] isn't null, on the fit it is projected on. When [perLevelSkillId] isn't null, the modifiers'
 * source values are multiplied by the character's level of that skill. Effects whose [name] is in
 * [EveDataLoader]'s list of engine-coded effects also do what the engine codes for them (fire, repair, drain...).
 */
class Effect internal constructor(
    val name: String,
    val state: ModuleState,
    val projected: Projection?,
    val perLevelSkillId: Int?,
    val modifiers: List<Modifier>,
)

/**
 * Changes [attribute] of the items in [domain] (narrowed to those requiring [requiredSkillId], or of group [groupId],
 * when given) by [operation] with the value of the source item's [sourceAttribute].
 */
class Modifier internal constructor(
    val domain: Domain,
    val requiredSkillId: Int?,
    val groupId: Int?,
    val attribute: Attribute<*>,
    val operation: Operation,
    val sourceAttribute: Attribute<*>,
) {

    /**
     * What a modifier changes. Of a projected effect, it's the target's ship (and its items).
     */
    enum class Domain {
        SELF,       // the item itself
        SHIP,       // the ship
        CHARACTER,  // the character
        OTHER,      // a module's charge, or a charge's module
        MODULES,    // the ship's modules
        CHARGES,    // the charges loaded in the ship's modules
        DRONES,     // the fit's drones
        IMPLANTS,   // the character's implants and boosters
    }

    /**
     * The operations, in the order they are applied.
     */
    enum class Operation {
        /**
         * The order of these entries is the application order described above, so adding or moving
         * one changes how modifiers combine.
         */
        PRE_ASSIGN, PRE_MUL, PRE_DIV, MOD_ADD, MOD_SUB, POST_MUL, POST_DIV, POST_PERCENT, POST_ASSIGN
    }
}

/**
 * The state an item must be in for an effect to apply; items that have no state (ships, skills, charges, implants...)
 * apply only [PASSIVE] effects. A drone in space is [ACTIVE].
 */
enum class ModuleState { PASSIVE, ONLINE, ACTIVE, OVERLOAD }

/**
 * Whether a projected effect hurts or helps its target.
 */
enum class Projection { HOSTILE, FRIENDLY }

enum class SensorType(val shortDisplayName: String) {
    RADAR("Radar"), LADAR("Ladar"), MAGNETOMETRIC("Magnetometric"), GRAVIMETRIC("Gravimetric")
}

/**
 * What a mining module or drone gets per cycle; the fitting engine computes it.
 */
class MiningInfo(
    val volumePerCycle: Double,
    val durationMillis: Double,
    val residueProbability: Double,
    val residueVolumeMultiplier: Double,
)
