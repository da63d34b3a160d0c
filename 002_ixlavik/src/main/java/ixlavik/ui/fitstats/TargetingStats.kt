/*
 * Shows a fit's targeting stats as a three-column table: targeting range with the locked-target
 * count, sensor strength with the jam chance, and scan resolution. Values come from the fit's
 * targeting and electronic-warfare attributes. Tooltips add full-precision values and, when a
 * resonance is not exactly 1.0, the resistance to sensor dampening or ECM. The jam chance comes
 * from jammedChance, which combines the enabled hostile effects.
 */
package ixlavik.ui.fitstats

import androidx.compose.runtime.Composable

import eve.data.asDistance
import eve.data.asScanResolution
import eve.data.asSensorStrength
import eve.data.fractionAsPercentage
import eve.data.fractionAsPercentageWithPrecisionAtMost
import eve.data.resonanceAsResistancePercentageWithPrecisionAtMost

import ixlavik.fitting.Fit
import ixlavik.fitting.jamChance
import ixlavik.ui.fiteditor.ValueWithDescription

@Composable
fun TargetingStats(fit: Fit) {
    // Inside this block, targetingRange, maxLockedTargets, sensors and scanResolution are read
    // from fit.targeting.
    with(fit.targeting) {
        val range = targetingRange.value.toDouble()
        val targets = maxLockedTargets
        val sensorStrength = sensors.strength.value.toDouble()
        val sensorType = sensors.type
        // This is computed once and used twice: for the cell's suffix and for its tooltip.
        val jamChance = jammedChance(fit)
        val scanRes = scanResolution.value.toDouble()
        val sensorDampeningResonance = fit.electronicWarfare.sensorDampenerResistance.value.toDouble()
        val ecmResonance = fit.electronicWarfare.ecmResistance.value.toDouble()
        // A resonance of exactly 1.0 produces no tooltip, and listOfNotNull below drops the null.
        // Otherwise the resistance is formatted with precision 0.
        val resistanceToDampeningTooltip = if (sensorDampeningResonance != 1.0) ValueWithDescription(
            value = resonanceAsResistancePercentageWithPrecisionAtMost(sensorDampeningResonance, 0),
            description = "resistance to sensor dampening"
        ) else null
        val resistanceToEcmTooltip = if (ecmResonance != 1.0) ValueWithDescription(
            value = resonanceAsResistancePercentageWithPrecisionAtMost(ecmResonance, 0),
            description = "resistance to ECM"
        ) else null

        // The same dampening tooltip appears under both Targeting Range and Scan Resolution. The
        // sensor cell adds a whole-percent jam chance in parentheses only when that chance is
        // above zero. Its tooltip shows the chance with up to one decimal place.
        StatsTable(
            numberOfColumns = 3,
            stats = arrayOf(
                Stat(
                    name = "Targeting Range",
                    value = asDistance(range, true),
                    descriptions = listOfNotNull(
                        ValueWithDescription(
                            value = asDistance(range, true, maximumPrecisionDigits = Int.MAX_VALUE),
                            description = "targeting range"
                        ),
                        ValueWithDescription(
                            value = targets.toString(),
                            description = "max. locked targets"
                        ),
                        resistanceToDampeningTooltip
                    )
                ),
                Stat(
                    name = "${sensorType.shortDisplayName} Sensors",
                    value = asSensorStrength(sensorStrength, true) + if (jamChance > 0.0) " (${fractionAsPercentage(jamChance, 0)})" else "",
                    descriptions = listOfNotNull(
                        ValueWithDescription(
                            value = fractionAsPercentageWithPrecisionAtMost(jamChance, precision = 1),
                            description = "chance of being jammed"
                        ),
                        resistanceToEcmTooltip
                    )
                ),
                Stat(
                    name = "Scan Resolution",
                    value = asScanResolution(scanRes, true),
                    descriptions = listOfNotNull(
                        resistanceToDampeningTooltip
                    )
                ),
            ),
        )
    }
}

/**
 * Only enabled hostile effects count, and within them only active modules and drones. flatMap
 * keeps duplicates, so a module listed under two effects is passed twice.
 */
private fun jammedChance(fit: Fit): Double {
    val enabledEffects = fit.hostileEffects.filter { it.enabled }
    val ecmModules = enabledEffects.flatMap { effect ->
        effect.affectingModules.filter { module -> module.active }
    }
    val ecmDrones = enabledEffects.flatMap { effect ->
        effect.affectingDrones.filter { drone -> drone.active }
    }
    // The fit's own sensor type, sensor strength and ECM resonance are passed along with the
    // hostile modules and drones.
    return jamChance(fit.targeting.sensors.type, fit.targeting.sensors.strength.value.toDouble(), fit.electronicWarfare.ecmResistance.value.toDouble(), ecmModules, ecmDrones = ecmDrones)
}
