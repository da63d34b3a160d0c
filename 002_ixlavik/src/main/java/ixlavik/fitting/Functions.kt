package ixlavik.fitting

import eve.data.DroneType
import eve.data.SensorType
import kotlin.math.asinh
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

/**
 * The chance that the ECM modules and drones jam sensors of [sensorType] and [sensorStrength], with the target's
 * [ecmResonance]: each activation jams with the chance of its strength against the sensor strength; the result is
 * the chance that at least one does. It counts every module and drone given, active or not.
 */
fun jamChance(
    sensorType: SensorType,
    sensorStrength: Double,
    ecmResonance: Double = 1.0,
    ecmModules: List<Module> = emptyList(),
    ecmDrones: List<DroneGroup> = emptyList(),
): Double {
    // A null strength means this module or drone has no jam strength for the sensor type, so it
    // never jams it.
    fun chance(strength: AttributeProperty<Double>?): Double {
        val jamStrength = (strength?.value ?: return 0.0) * ecmResonance
        return when {
            jamStrength <= 0 -> 0.0
            // With no sensor strength, any positive jam strength always jams, and this keeps the
            // division below from dividing by zero.
            sensorStrength <= 0 -> 1.0
            else -> min(1.0, jamStrength / sensorStrength)
        }
    }
    // Activations are treated as independent, so their chances of not jamming multiply. Each drone
    // in a group rolls on its own, hence the power of the group size. Two modules at 0.5 give 1 -
    // 0.25 = 0.75.
    val notJammed = ecmModules.fold(1.0) { product, module -> product * (1 - chance(module.ecmStrength[sensorType])) } *
            ecmDrones.fold(1.0) { product, drones -> product * (1 - chance(drones.ecmStrength[sensorType])).pow(drones.size) }
    return 1 - notJammed
}

/**
 * The chance that the ECM modules jam [fit].
 */
fun jamChance(fit: Fit, ecmModules: List<Module>): Double = jamChance(
    fit.targeting.sensors.type,
    fit.targeting.sensors.strength.value,
    fit.electronicWarfare.ecmResistance.value,
    ecmModules
)

/**
 * The time, in milliseconds, a ship with [scanResolution] (mm) takes to lock a target of [signatureRadius] (m).
 */
fun lockTime(scanResolution: Double, signatureRadius: Double): Double =
    if ((scanResolution <= 0) || (signatureRadius <= 0)) Double.POSITIVE_INFINITY
    else 40_000_000 / (scanResolution * asinh(signatureRadius).pow(2))

/**
 * The recharge rate, per second, of a shield or capacitor of [totalAmount] and [rechargeTime] (ms) at [amount].
 */
fun rechargeRate(amount: Double, totalAmount: Double, rechargeTime: Double): Double {
    // This keeps the division below from dividing by zero; an empty or instant pool counts as not
    // recharging.
    if ((totalAmount <= 0) || (rechargeTime <= 0))
        return 0.0
    val fraction = amount / totalAmount
    // sqrt(f) - f peaks at f = 0.25. For 1000 total over 100 000 ms: 10 * 1000 / 100 * (0.5 -
    // 0.25) = 25 per second.
    return 10 * totalAmount / (rechargeTime / 1000) * (sqrt(fraction) - fraction)
}

/**
 * The highest recharge rate, per second, of a shield or capacitor of [totalAmount] and [rechargeTime] (ms); at 25 %.
 */
fun maxRechargeRate(totalAmount: Double, rechargeTime: Double): Double =
    rechargeRate(0.25 * totalAmount, totalAmount, rechargeTime)

/**
 * Whether a drone of [droneType] can be put in space by a fit with the free [fitBandwidth] and [fitCapacity] (m³) and
 * [maxActiveDrones].
 */
fun canDroneTypeBeFitted(droneType: DroneType, fitBandwidth: Double, fitCapacity: Int, maxActiveDrones: Int): Boolean =
    (maxActiveDrones >= 1) && (droneType.volume <= fitCapacity) && (droneType.bandwidthUsed <= fitBandwidth)
