/*
 * Draws regeneration-rate graphs for capacitor and shield. Each public pane picks a fit's total
 * amount, its recharge time and a unit formatter, then passes them to a shared pane, which hands
 * the selected fits to the graph. The graph plots recharge rate against fill fraction, one line
 * per fit, and scales the y axis from the fits' peak rates.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import compose.widgets.GraphLine

import eve.data.asCapacitorEnergyPerSecond
import eve.data.asHitpointsPerSecond
import eve.data.fractionAsPercentageWithPrecisionAtMost

import ixlavik.FitHandle
import ixlavik.fitting.Fit
import ixlavik.fitting.maxRechargeRate
import ixlavik.fitting.rechargeRate

@Composable
private fun RegenerationGraphPane(
    initialFitHandle: FitHandle?,
    totalAmount: (Fit) -> Double,
    rechargeTime: (Fit) -> Double,
    valueFormatter: (Double) -> String,
) {
    FitsGraphPane(initialFitHandle) { paneModifier, fits ->
        RegenerationGraph(fits, totalAmount, rechargeTime, valueFormatter, paneModifier)
    }
}

@Composable
private fun RegenerationGraph(
    fits: List<GraphFit>,
    totalAmount: (Fit) -> Double,
    rechargeTime: (Fit) -> Double,
    valueFormatter: (Double) -> String,
    modifier: Modifier = Modifier,
) {
    // The y range tops out 10% above the highest peak rate among the fits, so peaks of 30 and 50
    // give 55; with no fits it falls back to 100.0.
    val maxValue = fits.maxOfOrNull {
        maxRechargeRate(
            totalAmount(it.fit),
            rechargeTime(it.fit)
        )
    }?.times(1.1) ?: 100.0

    // The x range reaches 110%, but each line's style hides every point past 100%.
    BasicGraph(
        modifier = modifier,
        xRange = 0.0..1.1,
        yRange = 0.0..maxValue,
        xAxisFormatter = { it.fractionAsPercentageWithPrecisionAtMost(1) },
        yAxisFormatter = valueFormatter,
        lines = fits.map { gf ->
            val fit = gf.fit
            val amount = totalAmount(fit)
            val recharge = rechargeTime(fit)
            // The function maps fill fraction x to the rate at x times the total amount; remember
            // keeps the same lambda until the amount or recharge time changes.
            GraphLine(
                name = gf.name,
                function = remember(amount, recharge) {
                    { x -> rechargeRate(x * amount, amount, recharge) }
                },
                lineWidth = 2f,
                // Only the part of the line within the 0..100% range is drawn
                lineStyle = remember(gf) {
                    {
                        // The base style is built once from the fit's colour and reused for every
                        // point up to x = 1.
                        val regularStyle = defaultLineStyle(this, gf.color);
                        { x, _ ->
                            if (x <= 1) regularStyle else null
                        }
                    }
                }
            )
        }
    )
}

@Composable
fun CapacitorRegenerationGraphPane(initialFitHandle: FitHandle?) {
    RegenerationGraphPane(
        initialFitHandle = initialFitHandle,
        { it.capacitor.capacity.value.toDouble() },
        { it.capacitor.rechargeTime.value.toDouble() },
        Double::asCapacitorEnergyPerSecond,
    )
}

@Composable
fun ShieldRegenerationGraphPane(initialFitHandle: FitHandle?) {
    RegenerationGraphPane(
        initialFitHandle = initialFitHandle,
        { it.defenses.shield.hp.value.toDouble() },
        { it.defenses.shield.rechargeTime.value.toDouble() },
        Double::asHitpointsPerSecond,
    )
}
