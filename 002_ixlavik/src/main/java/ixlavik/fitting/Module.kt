package ixlavik.fitting

import androidx.compose.runtime.mutableStateOf
import eve.data.EveItemType
import eve.data.MiningInfo
import eve.data.ModuleSlotType
import eve.data.ModuleType
import eve.data.SensorType
import eve.data.utils.ValueByEnum
import kotlin.math.floor

/**
 * A module in the rack of [slotType] at position [slotIndex], with its online state and loaded
 * charge held as Compose state.
 */
class Module internal constructor(
    fit: Fit,
    type: ModuleType,
    val slotType: ModuleSlotType,
    val slotIndex: Int,
    state: State,
) : EveItem<ModuleType>(fit, type) {

    /**
     * The order matters: [active] compares with >=, so OVERLOADED counts as active too.
     */
    enum class State { OFFLINE, ONLINE, ACTIVE, OVERLOADED }

    /**
     * Only the fitting package writes these; others read [state] and [loadedCharge].
     */
    internal val stateState = mutableStateOf(state)
    internal val chargeState = mutableStateOf<Charge?>(null)

    val state: State get() = stateState.value

    val active: Boolean get() = state >= State.ACTIVE

    val loadedCharge: Charge? get() = chargeState.value

    val accessDifficultyBonus: AttributeProperty<Double>? get() = propertyOrNull("accessDifficultyBonus")
    val buffDuration: AttributeProperty<Double>? get() = propertyOrNull("buffDuration")
    val decloakTargetingDelay: AttributeProperty<Double>? get() = propertyOrNull("cloakingTargetingDelay")
    val droneDamageBonus: AttributeProperty<Double>? get() = propertyOrNull("droneDamageBonus")
    val energyNeutralized: AttributeProperty<Double>? get() = propertyOrNull("energyNeutralizerAmount")
    val energyTransferred: AttributeProperty<Double>? get() = propertyOrNull("powerTransferAmount")
    val explosionRadiusBonus: AttributeProperty<Double>? get() = propertyOrNull("aoeCloudSizeBonus")
    val explosionVelocityBonus: AttributeProperty<Double>? get() = propertyOrNull("aoeVelocityBonus")
    val falloffBonus: AttributeProperty<Double>? get() = propertyOrNull("falloffBonus")
    val literalDuration: AttributeProperty<Double>? get() = propertyOrNull("duration")
    val maxTractorVelocity: AttributeProperty<Double>? get() = propertyOrNull("maxTractorVelocity")
    val missileFlightTimeBonus: AttributeProperty<Double>? get() = propertyOrNull("explosionDelayBonus")
    val missileVelocityBonus: AttributeProperty<Double>? get() = propertyOrNull("missileVelocityBonus")
    val mjfgRadius: AttributeProperty<Double>? get() = propertyOrNull("mjfgRadius")
    val optimalRangeBonus: AttributeProperty<Double>? get() = propertyOrNull("maxRangeBonus")
    val reactivationDelay: AttributeProperty<Double>? get() = propertyOrNull("moduleReactivationDelay")
    val reloadTime: AttributeProperty<Double>? get() = propertyOrNull("reloadTime")
    val scanResolutionBonus: AttributeProperty<Double>? get() = propertyOrNull("scanResolutionBonus")
    val scanStrengthBonus: AttributeProperty<Double>? get() = propertyOrNull("scanStrengthBonus")
    val shieldHpBoosted: AttributeProperty<Double>? get() = propertyOrNull("shieldBonus")
    val signatureRadiusBonus: AttributeProperty<Double>? get() = propertyOrNull("signatureRadiusBonus")
    val speedFactorBonus: AttributeProperty<Double>? get() = propertyOrNull("speedFactor")
    val structureHpRepaired: AttributeProperty<Double>? get() = propertyOrNull("structureDamageAmount")
    val targetingRangeBonus: AttributeProperty<Double>? get() = propertyOrNull("maxTargetRangeBonus")
    val trackingSpeedBonus: AttributeProperty<Double>? get() = propertyOrNull("trackingSpeedBonus")
    val unchargedArmorHpRepaired: AttributeProperty<Double>? get() = propertyOrNull("armorDamageAmount")
    val virusCoherence: AttributeProperty<Double>? get() = propertyOrNull("virusCoherence")
    val virusStrength: AttributeProperty<Double>? get() = propertyOrNull("virusStrength")
    val mjdShipJumpCap: AttributeProperty<Int>? get() = propertyOrNull("mjdShipJumpCap")
    val virusElementSlots: AttributeProperty<Int>? get() = propertyOrNull("virusElementSlots")
    val warpDisruptionStrength: AttributeProperty<Int>? get() = propertyOrNull("warpScrambleStrength")

    /** The jam strength against each sensor type; null for types it doesn't jam. */
    val ecmStrength: ValueByEnum<SensorType, AttributeProperty<Double>?>
        get() = bySensorType { "scan${it}StrengthBonus" }

    /** The sensor strength bonus (%) for each sensor type; null for types it doesn't boost. */
    val sensorStrengthBonus: ValueByEnum<SensorType, AttributeProperty<Double>?>
        get() = bySensorType { "scan${it}StrengthPercent" }

    /** The duration of one cycle in ms: the rate of fire of weapons, else the activation duration. */
    internal val cycleMillis: Double?
        get() = (propertyOrNull<Double>("speed") ?: literalDuration)?.value?.takeIf { it > 0 }

    /**
     * Null if there is no value or no positive cycle. 300 per activation over 6000 ms gives 300 *
     * 1000 / 6000 = 50 per second.
     */
    private fun perSecond(valuePerActivation: Double?) =
        valuePerActivation?.let { value -> cycleMillis?.let { value * 1000 / it } }

    /**
     * Effects are matched by their name.
     */
    internal fun hasEffect(name: String) = type.effects.any { it.name == name }

    /** Armor HP repaired per activation; more with paste loaded in an ancillary armor repairer. */
    val armorHpRepairedValue: Double?
        get() = unchargedArmorHpRepaired?.let { amount ->
            val multiplier = propertyOrNull<Double>("chargedArmorDamageMultiplier")?.takeIf { loadedCharge != null }
            // The charged multiplier applies only while a charge is loaded; otherwise the plain
            // amount is used.
            amount.value * (multiplier?.value ?: 1.0)
        }

    val armorHpRepairedPerSecond: Double? get() = perSecond(armorHpRepairedValue)
    val shieldHpBoostedPerSecond: Double? get() = perSecond(shieldHpBoosted?.value)
    val structureHpRepairedPerSecond: Double? get() = perSecond(structureHpRepaired?.value)
    val energyNeutralizedPerSecond: Double? get() = perSecond(energyNeutralized?.value)
    val energyTransferredPerSecond: Double? get() = perSecond(energyTransferred?.value)

    /** Capacitor added per activation by a capacitor booster with a charge loaded. */
    internal val capacitorBoosted: Double?
        get() = if (hasEffect("capacitorBooster")) loadedCharge?.propertyOrNull<Double>("capacitorBonus")?.value else null

    /**
     * Null unless the module has the capacitor booster effect and a charge with a capacitor bonus
     * is loaded.
     */
    val capacitorBoostedPerSecond: Double? get() = perSecond(capacitorBoosted)

    /** The damage of one activation, null if the module does no damage. */
    val volleyDamage: Double?
        get() = when {
            // Turret damage comes from the charge, scaled by the module's multiplier; with no
            // charge loaded it is null.
            hasEffect("turretFire") -> loadedCharge?.let { it.damage * (propertyOrNull<Double>("damageMultiplier")?.value ?: 1.0) }
            // Missile damage comes from the charge, scaled by the character's multiplier rather
            // than the launcher's.
            hasEffect("missileLaunching") -> loadedCharge?.let { it.damage * fit.character.missileDamageMultiplier.value }
            else -> damage.takeIf { it > 0 }
        }

    /**
     * Null when there is no volley or no positive cycle.
     */
    val dps: Double? get() = perSecond(volleyDamage)

    /**
     * A value of all the activations one clip of charges gives.
     */
    class ValuePerClip<T>(val value: T, val activationsPerClip: Int, val clipDurationMillis: Double)

    /** The number of activations one clip of the loaded charges gives; null if no charge is loaded. */
    internal val activationsPerClip: Int?
        get() = loadedCharge?.let { charge ->
            val perActivation = propertyOrNull<Double>("chargeRate")?.value ?: 1.0
            // A 10 m³ capacity with 0.1 m³ charges at one per activation gives 100. Fewer than one
            // whole activation gives null.
            floor(type.capacity / charge.type.volume / perActivation).toInt().takeIf { it > 0 }
        }

    /** [valuePerActivation] over one clip of the loaded charges; null if the module has no clip. */
    fun perClip(valuePerActivation: Double): ValuePerClip<Double>? {
        // Modules without a loaded charge have no clip.
        val activations = activationsPerClip ?: return null
        val cycle = cycleMillis ?: return null
        // The clip duration covers only the activation cycles. 100 activations of 5000 ms give 500
        // 000 ms.
        return ValuePerClip(valuePerActivation * activations, activations, activations * cycle)
    }

    val armorHpRepairedPerClip: ValuePerClip<Double>? get() = armorHpRepairedValue?.let(::perClip)
    /**
     * Shield boost per clip ignores the loaded charge for the amount; the charge only sets the
     * activation count.
     */
    val shieldHpBoostedPerClip: ValuePerClip<Double>? get() = shieldHpBoosted?.value?.let(::perClip)

    /**
     * The fuel the module consumes, of [fuelType], per activation.
     */
    class FuelConsumption(val fuelType: EveItemType, val quantityPerActivation: Int)

    val fuelConsumption: FuelConsumption?
        get() {
            // The fuel type is stored as a Double attribute and truncated to an item id. Either
            // attribute missing means no fuel.
            val typeId = propertyOrNull<Double>("consumptionType")?.value?.toInt() ?: return null
            val quantity = propertyOrNull<Double>("consumptionQuantity")?.value?.toInt() ?: return null
            return FuelConsumption(fit.eveData.itemType(typeId), quantity)
        }

    val miningInfo: MiningInfo? get() = miningInfo()
}

/**
 * The four damage kinds summed by [damage].
 */
private val DAMAGE_ATTRIBUTES = listOf("emDamage", "thermalDamage", "kineticDamage", "explosiveDamage")

/** The item's summed damage of the four kinds. */
internal val EveItem<*>.damage: Double
    get() = DAMAGE_ATTRIBUTES.sumOf { propertyOrNull<Double>(it)?.value ?: 0.0 }

/** The item's property for each sensor type, with the attribute named by [name] from the type's name. */
internal fun EveItem<*>.bySensorType(name: (String) -> String) = ValueByEnum<SensorType, AttributeProperty<Double>?>(
    SensorType.entries.map { propertyOrNull<Double>(name(it.shortDisplayName)) }
        .toTypedArray()
)

/** What the mining module or drone gets per cycle; null if it doesn't mine. */
internal fun EveItem<*>.miningInfo(): MiningInfo? {
    // Only items with a mining amount mine. The other values default to 0, and the waste
    // probability is a percentage turned into a fraction.
    val amount = propertyOrNull<Double>("miningAmount")?.value ?: return null
    fun value(name: String) = propertyOrNull<Double>(name)?.value ?: 0.0
    return MiningInfo(amount, value("duration"), value("miningWasteProbability") / 100, value("miningWastedVolumeMultiplier"))
}
