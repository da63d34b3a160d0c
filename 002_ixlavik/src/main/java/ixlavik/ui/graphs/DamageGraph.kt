package ixlavik.ui.graphs

import androidx.compose.foundation.layout.Column
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import compose.widgets.GraphLine
import eve.data.asDistance
import eve.data.asHitPoints
import eve.data.toDecimalWithPrecisionAtMost
import ixlavik.FitHandle
import ixlavik.IxlavikContext
import ixlavik.fitting.Fit
import ixlavik.ui.IxlavikTheme
import ixlavik.ui.widgets.CheckboxedText
import ixlavik.ui.widgets.RadioButtonWithText
import kotlin.math.pow

/**
 * Damage of the chosen fits against distance: per second (sustained) or per volley (burst), drones included by the
 * settings.
 */
@Composable
fun DamageGraphPane(initialFitHandle: FitHandle?) {
    val settings = IxlavikContext.settings.graphs.damage
    FitsGraphPane(
        initialFitHandle = initialFitHandle,
        settings = {
            Column {
                Text("Damage", style = IxlavikTheme.textStyles.mediumHeading)
                RadioButtonWithText("Sustained", selected = !settings.showVolley.value, onClick = { settings.showVolley.value = false })
                RadioButtonWithText("Burst", selected = settings.showVolley.value, onClick = { settings.showVolley.value = true })
                CheckboxedText("Include drones", checkedState = settings.includeDrones)
            }
        },
        graph = { modifier, fits ->
            DamageGraph(fits, settings.showVolley.value, settings.includeDrones.value, modifier)
        }
    )
}

/** The x axis ends this far past the farthest weapon reach, or here with no weapons. */
private const val DEFAULT_MAX_DISTANCE = 10_000.0

@Composable
private fun DamageGraph(fits: List<GraphFit>, showVolley: Boolean, includeDrones: Boolean, modifier: Modifier) {
    val damagesByFit = fits.map { it.fit.weaponDamages(showVolley, includeDrones) }
    // The drone entry's reach is infinite, so only finite reaches count; without any, the x axis
    // falls back to DEFAULT_MAX_DISTANCE.
    val maxReach = damagesByFit.flatten().map { it.reach }.filter { it.isFinite() }.maxOrNull()
    // Every line peaks at point blank, where each weapon does its whole damage, so the top fit's
    // total bounds the y axis. A zero total would give a 0..0 range, so it falls back to 100.
    val maxDamage = damagesByFit.maxOfOrNull { damages -> damages.sumOf { it.damage } }?.takeIf { it > 0 }

    BasicGraph(
        modifier = modifier,
        xRange = 0.0..(maxReach?.times(1.1) ?: DEFAULT_MAX_DISTANCE),
        yRange = 0.0..(maxDamage?.times(1.1) ?: 100.0),
        xAxisFormatter = { asDistance(it, true) },
        yAxisFormatter = if (showVolley) ({ it.asHitPoints() }) else ({ "${it.toDecimalWithPrecisionAtMost(1)} dps" }),
        lines = fits.zip(damagesByFit) { graphFit, damages ->
            GraphLine(
                name = graphFit.name,
                function = { distance -> damages.sumOf { it.atDistance(distance) } },
                lineStyle = graphFit.lineStyle,
            )
        }
    )
}

/**
 * The [damage] of a weapon (or of drones) at distances: whole up to [optimal], then halving with each [falloff]
 * squared; none past [optimal] without falloff.
 */
internal class WeaponDamage(val damage: Double, val optimal: Double, val falloff: Double) {

    /** Where the damage is down to 1/16. */
    val reach: Double
        get() = optimal + 2 * falloff

    /**
     * The optimal check comes first, so a weapon without falloff still does full damage up to its
     * optimal. With optimal 10,000 and falloff 5,000: half damage at 15,000 and 1/16 at 20,000,
     * which is the reach.
     */
    fun atDistance(distance: Double): Double = when {
        distance <= optimal -> damage
        falloff <= 0 -> 0.0
        else -> damage * 0.5.pow(((distance - optimal) / falloff).pow(2))
    }
}

/**
 * The damage per second (or per volley if [volley]) of each of the fit's active weapons, and of its active drones in
 * one entry, reaching everywhere, if [includeDrones] and they do damage.
 */
internal fun Fit.weaponDamages(volley: Boolean, includeDrones: Boolean): List<WeaponDamage> {
    val attributes = IxlavikContext.eveData.attributes
    val weapons = modules.all.filter { it.active }.mapNotNull { module ->
        val damage = (if (volley) module.volleyDamage else module.dps) ?: return@mapNotNull null
        val charge = module.loadedCharge
        val missileVelocity = charge?.missileVelocity?.value
        val missileFlightTime = charge?.missileFlightTime?.value
        // Missiles have no falloff: their range is velocity times flight time over 1000, e.g.
        // 4,000 × 5,000 / 1000 = 20,000, and past it they do nothing.
        if ((missileVelocity != null) && (missileFlightTime != null))
            WeaponDamage(damage, missileVelocity * missileFlightTime / 1000, 0.0)
        else WeaponDamage(
            damage = damage,
            optimal = module.propertyOrNull(attributes["maxRange"])?.doubleValue ?: 0.0,
            falloff = module.propertyOrNull(attributes["falloff"])?.doubleValue ?: 0.0,
        )
    }
    // The fit's firepower is that of its weapons and drones
    val dronesDamage = (if (volley) firepower.volleyDamage else firepower.dps) - weapons.sumOf { it.damage }
    return if (includeDrones && (dronesDamage > 0))
        // An infinite optimal makes atDistance return the full drone damage at any distance.
        weapons + WeaponDamage(dronesDamage, Double.POSITIVE_INFINITY, 0.0)
    else
        weapons
}
