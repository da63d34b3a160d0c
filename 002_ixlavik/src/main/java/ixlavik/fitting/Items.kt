/*
 * Defines the items a fit is built from. Each is an EveItem bound to a fit and an item type, and
 * exposes attributes as AttributeProperty values looked up by attribute name. property is used
 * where the attribute is required, and getters calling propertyOrNull where it may be absent. The
 * editable parts (drone group size and activity, implant and booster enablement, booster side
 * effects, cargo amounts) live in Compose mutable state. FittingEngine's ModificationScope writes
 * that state, and the public getters read it. Ship decides whether a module can be fitted, and
 * DroneGroup derives per-second and volley figures from one drone's attributes times the group
 * size.
 */
package ixlavik.fitting

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import eve.data.BoosterType
import eve.data.ChargeType
import eve.data.DroneType
import eve.data.EveItemType
import eve.data.ImplantType
import eve.data.MiningInfo
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.ShipType
import eve.data.SkillType
import eve.data.SubsystemType
import eve.data.TacticalModeType

class Ship internal constructor(fit: Fit, type: ShipType) : EveItem<ShipType>(fit, type) {

    /**
     * slotCount indexes this list by ModuleSlotType ordinal, so its first four entries must stay
     * in the order of that enum's constants.
     */
    private val slotProperties: List<AttributeProperty<Double>> =
        listOf("hiSlots", "medSlots", "lowSlots", "upgradeSlotsLeft", "turretSlotsLeft", "launcherSlotsLeft")
            .map { property(it) }

    /**
     * Whether the module can be fitted to the ship as it is now, beside the [fitted] modules: its ship restrictions,
     * its rig size, the ship having a slot and a free hardpoint of its kind, and its group's limit not reached.
     */
    fun canFit(moduleType: ModuleType, fitted: List<Module>): Boolean {
        // A module is restricted only if it lists ship groups or ship types. A restricted module
        // fits a ship when either the ship's group or its type id is listed.
        val restricted = moduleType.canFitShipGroupIds.isNotEmpty() || moduleType.canFitShipTypeIds.isNotEmpty()
        if (restricted && (type.groupId !in moduleType.canFitShipGroupIds) && (type.itemId !in moduleType.canFitShipTypeIds))
            return false
        // Destructuring six values relies on the component6 extension defined below, because
        // Kotlin's List provides only component1 to component5.
        val (high, med, low, rig, turrets, launchers) = slotProperties.map { it.value.toInt() }
        val hasSlot = when (moduleType.slotType) {
            ModuleSlotType.HIGH -> high > 0
            ModuleSlotType.MEDIUM -> med > 0
            ModuleSlotType.LOW -> low > 0
            // A rig also needs the ship's rig size to match.
            ModuleSlotType.RIG -> (rig > 0) && (moduleType.rigSize == type.fitting.rigSize)
        }
        // Example: a ship with 3 turret hardpoints and 3 turrets fitted gives 3 > 3, so a fourth
        // turret can't be fitted.
        val sameHardpoint = fitted.count { it.type.hardpoint == moduleType.hardpoint }
        val sameGroup = fitted.count { it.type.groupId == moduleType.groupId }
        // A module with no maxGroupFitted has no group limit.
        return hasSlot && when (moduleType.hardpoint) {
            ModuleType.Hardpoint.TURRET -> turrets > sameHardpoint
            ModuleType.Hardpoint.LAUNCHER -> launchers > sameHardpoint
            null -> true
        } && (sameGroup < (moduleType.maxGroupFitted ?: Int.MAX_VALUE))
    }

    /**
     * The current values of everything [canFit] reads.
     */
    val canFitModuleKeys: List<Any?>
        get() = slotProperties.map { it.value }.plusElement(fit.modules.all)

    internal fun slotCount(slotType: ModuleSlotType) = slotProperties[slotType.ordinal].value.toInt()

    /**
     * Read through a getter because the attribute may be missing; each access looks the property
     * up again.
     */
    val jumpDriveConsumptionAmount: AttributeProperty<Double>? get() = propertyOrNull("jumpDriveConsumptionAmount")
    val remoteAssistanceEffectiveness: AttributeProperty<Double> = property("remoteAssistanceImpedance")
    val remoteRepairEffectiveness: AttributeProperty<Double> = property("remoteRepairImpedance")
    val warpCapacitorNeed: AttributeProperty<Double> = property("warpCapacitorNeed")
    val warpSpeed: AttributeProperty<Double> = property("warpSpeedMultiplier")
}

/**
 * Lets canFit destructure the sixth slot value from the list.
 */
private operator fun <E> List<E>.component6() = this[5]

/**
 * The fit's character, whose attributes its skills and implants modify.
 */
class Character internal constructor(fit: Fit, type: EveItemType) : EveItem<EveItemType>(fit, type) {
    val missileDamageMultiplier: AttributeProperty<Double> = property("missileDamageMultiplier")
}

/**
 * A skill of the fit's character, at the level the fit's skill set gives.
 */
internal class Skill(fit: Fit, type: SkillType) : EveItem<SkillType>(fit, type)

/**
 * module is the module this charge is loaded in.
 */
class Charge internal constructor(fit: Fit, type: ChargeType, val module: Module) : EveItem<ChargeType>(fit, type) {
    val baseMaxScanDeviation: AttributeProperty<Double>? get() = propertyOrNull("baseMaxScanDeviation")
    val baseScanRange: AttributeProperty<Double>? get() = propertyOrNull("baseScanRange")
    val baseScanSensorStrength: AttributeProperty<Double>? get() = propertyOrNull("baseSensorStrength")
    val explosionRange: AttributeProperty<Double>? get() = propertyOrNull("explosionRange")
    val missileExplosionRadius: AttributeProperty<Double>? get() = propertyOrNull("aoeCloudSize")
    val missileExplosionVelocity: AttributeProperty<Double>? get() = propertyOrNull("aoeVelocity")
    val missileFlightTime: AttributeProperty<Double>? get() = propertyOrNull("explosionDelay")
    val missileVelocity: AttributeProperty<Double>? get() = propertyOrNull("maxVelocity")
}

class DroneGroup internal constructor(fit: Fit, type: DroneType, size: Int, active: Boolean) :
    EveItem<DroneType>(fit, type) {

    /**
     * Written only by the engine's ModificationScope; size and active below read these states.
     */
    internal val sizeState = mutableStateOf(size)
    internal val activeState = mutableStateOf(active)

    val size: Int get() = sizeState.value
    val active: Boolean get() = activeState.value

    val mwdSpeed: AttributeProperty<Double>? get() = propertyOrNull("maxVelocity")
    val trackingSpeed: AttributeProperty<Double>? get() = propertyOrNull("trackingSpeed")
    val speedFactorBonus: AttributeProperty<Double>? get() = propertyOrNull("speedFactor")
    val miningAmount: AttributeProperty<Double>? get() = propertyOrNull("miningAmount")
    val activationDuration: AttributeProperty<Double>? get() = propertyOrNull("duration")
    val damageMultiplier: AttributeProperty<Double>? get() = propertyOrNull("damageMultiplier")
    val energyNeutralized: AttributeProperty<Double>? get() = propertyOrNull("energyNeutralizerAmount")
    val optimalRangeBonus: AttributeProperty<Double>? get() = propertyOrNull("maxRangeBonus")
    val scanResolutionBonus: AttributeProperty<Double>? get() = propertyOrNull("scanResolutionBonus")
    val signatureRadiusBonus: AttributeProperty<Double>? get() = propertyOrNull("signatureRadiusBonus")
    val targetingRangeBonus: AttributeProperty<Double>? get() = propertyOrNull("maxTargetRangeBonus")
    val trackingSpeedBonus: AttributeProperty<Double>? get() = propertyOrNull("trackingSpeedBonus")

    /** The jam strength of one drone against each sensor type; null for types it doesn't jam. */
    internal val ecmStrength get() = bySensorType { "scan${it}StrengthBonus" }

    /** The duration of one cycle in ms: the rate of fire of combat drones, else the activation duration. */
    internal val cycleMillis: Double?
        get() = (propertyOrNull<Double>("speed") ?: activationDuration)?.value?.takeIf { it > 0 }

    /** The whole group's amount per second of [valuePerActivation] of one drone. */
    private fun perSecond(valuePerActivation: Double?) =
        valuePerActivation?.let { value -> cycleMillis?.let { size * value * 1000 / it } }

    /**
     * The per-second figures are size × value × 1000 / cycleMillis. Example: 5 drones at 10 per
     * cycle with a 5000 ms cycle give 5 × 10 × 1000 / 5000 = 10 per second. The result is null
     * when the value is missing or cycleMillis is null, and cycleMillis is null for a zero or
     * negative cycle.
     */
    val energyNeutralizedPerSecond: Double? get() = perSecond(energyNeutralized?.value)
    val shieldHpBoostedPerSecond: Double? get() = perSecond(propertyOrNull<Double>("shieldBonus")?.value)
    val structureHpRepairedPerSecond: Double? get() = perSecond(propertyOrNull<Double>("structureDamageAmount")?.value)

    /** The damage of one volley of the whole group; null if the drones do no damage. */
    val totalVolleyDamage: Double?
        get() = damageMultiplier?.let { multiplier -> size * multiplier.value * damage }

    /**
     * The whole group's volley spread over one cycle. Example: a volley of 100 and a 4000 ms cycle
     * give 25 damage per second.
     */
    internal val dps: Double? get() = totalVolleyDamage?.let { volley -> cycleMillis?.let { volley * 1000 / it } }

    /**
     * Computed from one drone's attributes; the group size isn't applied here.
     */
    val miningInfo: MiningInfo? get() = miningInfo()
}

class Implant internal constructor(fit: Fit, type: ImplantType, enabled: Boolean) : EveItem<ImplantType>(fit, type) {
    /**
     * Writable only through the engine; the outside sees it as a read-only State.
     */
    internal val enabledMutableState = mutableStateOf(enabled)
    val enabledState: State<Boolean> get() = enabledMutableState
    val enabled: Boolean get() = enabledMutableState.value
}

class Booster internal constructor(fit: Fit, type: BoosterType, enabled: Boolean) : EveItem<BoosterType>(fit, type) {
    internal val enabledMutableState = mutableStateOf(enabled)
    val enabledState: State<Boolean> get() = enabledMutableState
    val enabled: Boolean get() = enabledMutableState.value

    /**
     * One state per side effect of the booster's type, all off at the start. The map's keys are
     * fixed when the booster is built.
     */
    internal val sideEffectStates = type.sideEffects.associateWith { mutableStateOf(false) }

    /**
     * getValue throws NoSuchElementException for a side effect that this booster's type doesn't
     * have.
     */
    fun isSideEffectActive(sideEffect: BoosterType.SideEffect): Boolean = sideEffectStates.getValue(sideEffect).value

    /**
     * The signed percentage by which the side effect changes its attribute while active.
     */
    fun sideEffectMagnitude(sideEffect: BoosterType.SideEffect): Double =
        property(sideEffect.effect.modifiers.first().sourceAttribute).doubleValue
}

class Subsystem internal constructor(fit: Fit, type: SubsystemType) : EveItem<SubsystemType>(fit, type)

class TacticalMode internal constructor(fit: Fit, type: TacticalModeType) : EveItem<TacticalModeType>(fit, type)

/**
 * A stack of items in the fit's cargo hold.
 */
class CargoItem internal constructor(val fit: Fit, val type: EveItemType, amount: Int) {
    /**
     * Written by setAmount, which doesn't trigger a recompute of the fit.
     */
    internal val amountState = mutableStateOf(amount)
    val amount: Int get() = amountState.value
}
