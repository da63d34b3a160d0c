/*
 * Plots each fit's capacitor level, as a percentage of its capacity, against time in seconds. For
 * each fit, capByTime advances the capacitor simulation one second per sample, up to an hour, and
 * returns a list indexed by second. A GraphLine reads that list by rounding x to the nearest
 * index. The x axis runs a little past the longest line, and the y axis leaves a 5% margin above
 * full.
 */
package ixlavik.ui.graphs

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import compose.widgets.GraphLine

import eve.data.asPercentageWithTenthsIfBelow
import eve.data.millisAsTime

import kotlin.math.roundToInt

import ixlavik.FitHandle
import ixlavik.fitting.CapacitorSimulation

@Composable
fun CapacitorLevelGraphPane(initialFitHandle: FitHandle?) {
    FitsGraphPane(
        initialFitHandle = initialFitHandle,
        graph = { modifier, data -> CapacitorLevelGraph(data, modifier) },
    )
}

@Composable
private fun CapacitorLevelGraph(fits: List<GraphFit>, modifier: Modifier) {
    val capLevelsByFit: List<GraphLine> = fits.map { graphFit ->
        val simulationTimeRange = 60*60 // 60 minutes
        val cap = capByTime(graphFit.fit.capacitor.simulation(), simulationTimeRange)
        val maxCap = graphFit.fit.capacitor.capacity.value.toDouble()
        // x is rounded and clamped to the sample range. For example, 12.6 reads sample 13, and
        // anything past the end reads the last sample. A capacity of 450 out of 900 plots as 50.
        val data: (Double) -> Double = {
            100 * cap[it.roundToInt().coerceIn(cap.indices)] / maxCap
        }
        GraphLine(
            name = graphFit.name,
            lineStyle = graphFit.lineStyle,
            function = data,
            lineWidth = 2f,
            samplingRange = 0.0..(cap.size - 1).toDouble()
        )
    }
    val yAxisUpperMargin = 5
    // The longest sampled time among all the fits
    val fitGraphTimeRange = capLevelsByFit.maxOfOrNull { it.samplingRange!!.endInclusive }
    val maxDisplayedTime: Double = if (fitGraphTimeRange == null) {
        // We don't have any data yet
        60.0 // The default when no samples are available
    } else {
        // Three seconds of padding follow the longest line.
        fitGraphTimeRange + 3
    }
    val maxDisplayedCapPct = 100.0 + yAxisUpperMargin

    BasicGraph(
        modifier = modifier,
        xRange = 0.0..maxDisplayedTime,
        yRange = 0.0..maxDisplayedCapPct,
        xAxisFormatter = { millisAsTime(it * 1000, true) },
        yAxisFormatter = { cap -> asPercentageWithTenthsIfBelow(cap) },
        lines = capLevelsByFit,
    )
}

private fun capByTime(simulation: CapacitorSimulation, maxTimeSec: Int): List<Double> {
    // When the capacitor stays full, skip the simulation; the cap level
    // is the same value for all sampled seconds.
    if (simulation.isStableAtFull) {
        val maxCapacity = simulation.capacity
        // The list holds maxTimeSec copies of the full capacity without running the simulation.
        // For example, 3600 gives 3600 entries.
        return object : AbstractList<Double>() {
            override val size: Int
                get() = maxTimeSec

            override fun get(index: Int): Double = maxCapacity
        }
    }

    var minimumBrokenTime = 0
    var minCapacity = simulation.capacity
    return buildList {
        // The bound is inclusive, so up to maxTimeSec + 1 samples are collected.
        while (simulation.currentTimeMillis <= maxTimeSec * 1000) {
            // A negative capacity is recorded as 0 and ends the list. The graph's index clamp then
            // keeps the line at 0.
            if (simulation.capacity < 0.0) {
                add(0.0)
                break
            } else {
                add(simulation.capacity)
            }
            simulation.advanceClock(milliseconds = 1000) { _, _ -> true }

            // Only a drop of more than 0.1 below the lowest level so far counts as a new minimum
            // and resets the timer.
            val capacityAlmostSameAsBefore = simulation.capacity >= (minCapacity - 0.1)
            if (!capacityAlmostSameAsBefore) {
                minimumBrokenTime = simulation.currentTimeMillis
                minCapacity = simulation.capacity
            }
            // Sampling stops once 120 s pass without a new minimum. For example, with the last
            // minimum at 300000 ms, the loop breaks at 421000 ms.
            val thereAreNoNewMaxima = simulation.currentTimeMillis - minimumBrokenTime > 120000
            if (thereAreNoNewMaxima) break
        }
    }

}
