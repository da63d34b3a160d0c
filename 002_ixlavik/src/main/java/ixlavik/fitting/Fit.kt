package ixlavik.fitting

import androidx.compose.runtime.mutableStateOf
import eve.data.EveData
import eve.data.ModuleOrDroneType
import eve.data.ModuleSlotType
import eve.data.Projection
import eve.data.SensorType
import eve.data.ShipType
import eve.data.SubsystemType
import eve.data.utils.ValueByEnum
import eve.data.utils.valueByEnum

/**
 * A fit loaded in the [FittingEngine]. The same instance through every edit; only the engine's
 * [FittingEngine.ModificationScope] changes it.
 */
class Fit internal constructor(
    internal val engine: FittingEngine,
    shipType: ShipType,
    skillLevels: (skillId: Int) -> Int,
) {

    internal val eveData: EveData get() = engine.eveData

    /**
     * Kept as state, so setSkillSet is seen by recalculation and recomposition.
     */
    internal val skillLevelsState = mutableStateOf(skillLevels)

    internal fun skillLevel(skillId: Int) = skillLevelsState.value(skillId)

    val ship = Ship(this, shipType)

    val character = Character(this, eveData.characterType)

    /**
     * One item per skill type; its effects apply only at a level above 0.
     */
    internal val skills = eveData.skillTypes.map { Skill(this, it) }

    inner class Modules internal constructor() {
        internal val state = mutableStateOf(emptyList<Module>())

        /** The fitted modules, by rack (high, medium, low, rig), then by slot. */
        val all: List<Module> get() = state.value

        /**
         * The module in that slot, or null if the slot is empty.
         */
        fun inSlot(slotType: ModuleSlotType, slotIndex: Int): Module? =
            all.firstOrNull { (it.slotType == slotType) && (it.slotIndex == slotIndex) }

        /** The number of slots of the kind the ship has now. */
        fun slotCount(slotType: ModuleSlotType): Int = ship.slotCount(slotType)
    }

    val modules = Modules()

    /**
     * A fit resource and its current total (e.g. the powergrid output).
     */
    class Resource internal constructor(val totalProperty: AttributeProperty<Double>) {
        val total: Double get() = totalProperty.value
    }

    inner class Drones internal constructor() {
        internal val state = mutableStateOf(emptyList<DroneGroup>())
        val all: List<DroneGroup> get() = state.value
        /**
         * These create the ship's or character's properties up front, with default values if the
         * type lacks them.
         */
        val bandwidth = Resource(ship.property("droneBandwidth"))
        val capacity = Resource(ship.property("droneCapacity"))
        val activeCount = Resource(character.property("maxActiveDrones"))
    }

    val drones = Drones()

    inner class Fitting internal constructor() {
        val power = Resource(ship.property("powerOutput"))
        val cpu = Resource(ship.property("cpuOutput"))
    }

    val fitting = Fitting()

    inner class Implants internal constructor() {
        internal val state = mutableStateOf(emptyList<Implant>())
        /** By slot. */
        val fitted: List<Implant> get() = state.value
        // Null if the slot is empty.
        fun inSlot(slotIndex: Int): Implant? = fitted.firstOrNull { it.type.slotIndex == slotIndex }
    }

    val implants = Implants()

    inner class Boosters internal constructor() {
        internal val state = mutableStateOf(emptyList<Booster>())
        /** By slot. */
        val fitted: List<Booster> get() = state.value
        fun inSlot(slotIndex: Int): Booster? = fitted.firstOrNull { it.type.slotIndex == slotIndex }
    }

    val boosters = Boosters()

    inner class Cargohold internal constructor() {
        internal val state = mutableStateOf(emptyList<CargoItem>())
        val contents: List<CargoItem> get() = state.value
    }

    val cargohold = Cargohold()

    /**
     * Each kind starts with the first type the data lists for it.
     */
    internal val subsystemsState = mutableStateOf(
        eveData.subsystemTypeByShipType[shipType]?.let { byKind ->
            valueByEnum<SubsystemType.Kind, Subsystem> { Subsystem(this, byKind[it].first()) }
        }
    )

    /** The fitted subsystems; null if the ship takes none. */
    val subsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>? get() = subsystemsState.value

    /** The fitted subsystems; throws [IllegalStateException] if the ship takes none. */
    val requiredSubsystemByKind: ValueByEnum<SubsystemType.Kind, Subsystem>
        get() = subsystemByKind ?: throw IllegalStateException("${ship.type} takes no subsystems")

    /**
     * Starts in the first of the ship's tactical modes.
     */
    internal val tacticalModeState = mutableStateOf(
        eveData.tacticalModeTypesOrNull(shipType)?.values?.first()?.let { TacticalMode(this, it) }
    )

    /** The tactical mode; null if the ship has none. */
    val tacticalMode: TacticalMode? get() = tacticalModeState.value

    /**
     * The effects of another fit's (or an auxiliary fit's) modules and drones on this fit.
     */
    class RemoteEffect internal constructor(val source: Fit, val hostile: Boolean, enabled: Boolean) {
        /**
         * Kept as state, so toggling is seen by recalculation and the UI.
         */
        internal val enabledState = mutableStateOf(enabled)

        val enabled: Boolean get() = enabledState.value

        internal val projection = if (hostile) Projection.HOSTILE else Projection.FRIENDLY

        /**
         * A type counts if any of its effects has this projection, whatever the module's state.
         */
        internal fun applies(type: ModuleOrDroneType) = type.effects.any { it.projected == projection }

        /** The source's modules that can affect this fit, active or not. */
        val affectingModules: List<Module> get() = source.modules.all.filter { applies(it.type) }

        /** The source's drone groups that can affect this fit, active or not. */
        val affectingDrones: List<DroneGroup> get() = source.drones.all.filter { applies(it.type) }
    }

    internal val hostileEffectsState = mutableStateOf(emptyList<RemoteEffect>())
    internal val friendlyEffectsState = mutableStateOf(emptyList<RemoteEffect>())

    val hostileEffects: List<RemoteEffect> get() = hostileEffectsState.value
    val friendlyEffects: List<RemoteEffect> get() = friendlyEffectsState.value

    inner class ElectronicWarfare internal constructor() {
        /**
         * Created on the ship with default values when the ship type lacks the attribute.
         */
        val ecmResistance: AttributeProperty<Double> = ship.property("ECMResistance")
        val energyNeutralizationResistance: AttributeProperty<Double> = ship.property("energyWarfareResistance")
        val sensorDampenerResistance: AttributeProperty<Double> = ship.property("sensorDampenerResistance")
        val targetPainterResistance: AttributeProperty<Double> = ship.property("targetPainterResistance")
        val weaponDisruptionResistance: AttributeProperty<Double> = ship.property("weaponDisruptionResistance")
    }

    val electronicWarfare = ElectronicWarfare()

    inner class Propulsion internal constructor() {
        val inertiaModifier: AttributeProperty<Double> = ship.property("agility")
    }

    val propulsion = Propulsion()

    /**
     * A layer of defense: its hitpoints and its resonance to each kind of damage (EM, thermal, kinetic, explosive).
     */
    open class Defense internal constructor(
        val name: String,
        val hp: AttributeProperty<Double>,
        val resonances: List<AttributeProperty<Double>>,
    ) {
        /** The effective hitpoints of [hp] hitpoints of this layer, against damage of all kinds equally. */
        fun toEhp(hp: Double): Double = effectiveHp(hp, resonances.map { it.value })

        // E.g. 1000 hp with resonances averaging 0.5 gives 2000 ehp.
        val ehp: Double get() = toEhp(hp.value)

        /** The fraction of damage (of all kinds equally) the layer's resistances absorb. */
        val resistFactor: Double get() = 1 - resonances.sumOf { it.value } / resonances.size
    }

    class ShieldDefense internal constructor(
        hp: AttributeProperty<Double>,
        resonances: List<AttributeProperty<Double>>,
        val rechargeTime: AttributeProperty<Double>,
    ) : Defense("Shield", hp, resonances)

    class Defenses internal constructor(val shield: ShieldDefense, val armor: Defense, val structure: Defense)

    /**
     * Structure resonances have no prefix ("emDamageResonance"); the shield ones do
     * ("shieldEmDamageResonance").
     */
    private fun resonances(prefix: String) = listOf("Em", "Thermal", "Kinetic", "Explosive").map {
        ship.property<Double>(if (prefix.isEmpty()) "${it.lowercase()}DamageResonance" else "$prefix${it}DamageResonance")
    }

    val defenses = Defenses(
        ShieldDefense(ship.property("shieldCapacity"), resonances("shield"), ship.property("shieldRechargeRate")),
        Defense("Armor", ship.property("armorHP"), resonances("armor")),
        Defense("Structure", ship.property("hp"), resonances("")),
    )

    inner class Sensors internal constructor() {
        // One per SensorType, in entry order, so an index maps back to its type.
        private val strengths = SensorType.entries.map { ship.property<Double>("scan${it.shortDisplayName}Strength") }

        /** The strength of the ship's strongest sensors. */
        val strength: AttributeProperty<Double> get() = strengths.maxBy { it.value }

        /** The kind of the ship's strongest sensors. */
        val type: SensorType get() = SensorType.entries[strengths.indexOf(strength)]
    }

    /**
     * maxLockedTargets uses the character's limit only when the character has that property.
     */
    inner class Targeting internal constructor() {
        val targetingRange: AttributeProperty<Double> = ship.property("maxTargetRange")
        val scanResolution: AttributeProperty<Double> = ship.property("scanResolution")
        val sensors = Sensors()

        /** The ship's, or the character's if lower. */
        val maxLockedTargets: Int
            get() = listOfNotNull(ship.property("maxLockedTargets"), character.propertyOrNull<Int>("maxLockedTargets"))
                .minOf { it.value }
    }

    val targeting = Targeting()

    inner class Capacitor internal constructor() {
        val capacity: AttributeProperty<Double> = ship.property("capacitorCapacity")
        val rechargeTime: AttributeProperty<Double> = ship.property("rechargeRate")

        /** A simulation of the capacitor from now on, with the fit as it is now. */
        fun simulation() = CapacitorSimulation(this@Fit)
    }

    val capacitor = Capacitor()

    /**
     * The damage of the fit's active weapons and drones.
     */
    inner class Firepower internal constructor() {
        // Only active modules and drones count; those without damage add 0.
        val dps: Double
            get() = modules.all.filter { it.active }.sumOf { it.dps ?: 0.0 } +
                    drones.all.filter { it.active }.sumOf { it.dps ?: 0.0 }

        val volleyDamage: Double
            get() = modules.all.filter { it.active }.sumOf { it.volleyDamage ?: 0.0 } +
                    drones.all.filter { it.active }.sumOf { it.totalVolleyDamage ?: 0.0 }
    }

    val firepower = Firepower()

    /** Every item whose attributes the engine computes. */
    internal val items: List<EveItem<*>>
        get() = buildList {
            // The ship and character come first, and each charge follows its module. The list is
            // rebuilt on every read, so edits show at once.
            add(ship)
            add(character)
            addAll(skills)
            for (module in modules.all) {
                add(module)
                module.loadedCharge?.let(::add)
            }
            addAll(drones.all)
            addAll(implants.fitted)
            addAll(boosters.fitted)
            subsystemByKind?.let { addAll(it.values) }
            tacticalMode?.let(::add)
        }
}

/**
 * The effective hitpoints of [hp] hitpoints with the [resonances], against damage of all kinds equally.
 */
internal fun effectiveHp(hp: Double, resonances: List<Double>): Double =
    if (hp == 0.0) 0.0 else hp / resonances.average()
