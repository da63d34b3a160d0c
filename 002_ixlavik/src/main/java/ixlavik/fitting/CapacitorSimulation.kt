package ixlavik.fitting

import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * A simulation of a fit's capacitor, from full, with the fit's values when it was created: its active modules take
 * their activation cost at the start of each cycle, loaded capacitor boosters add their charges' bonus (and pause to
 * reload when the clip is empty), enabled hostile neutralizers and nosferatus drain it, friendly transfers add to it,
 * and it recharges in between.
 */
class CapacitorSimulation internal constructor(fit: Fit) {

    /**
     * A repeating change of the capacitor, by [amount] every [periodMillis], from time 0, with a pause of
     * [reloadMillis] after every [activationsPerClip] activations; [module] is null for drones.
     */
    private class Activation(
        val module: Module?,
        val amount: Double,
        val periodMillis: Double,
        val activationsPerClip: Int? = null,
        val reloadMillis: Double = 0.0,
    ) {
        /**
         * Every activation first runs at time 0.
         */
        var nextMillis = 0.0
        var activations = 0
    }

    private val maxCapacity = fit.capacitor.capacity.value
    private val rechargeMillis = fit.capacitor.rechargeTime.value

    private val activations: List<Activation> = buildList {
        for (module in fit.modules.all.filter { it.active }) {
            val cycle = module.cycleMillis ?: continue
            // The period includes any reactivation delay.
            val period = cycle + (module.reactivationDelay?.value ?: 0.0)
            val need = module.propertyOrNull<Double>("capacitorNeed")?.value ?: 0.0
            // Only a positive need adds a drain.
            if (need > 0)
                add(Activation(module, -need, period))
            module.capacitorBoosted?.let {
                add(Activation(module, it, period, module.activationsPerClip, module.reloadTime?.value ?: 0.0))
            }
        }
        // Hostile drains are scaled by the ship's resonance; friendly transfers are not.
        val resonance = fit.electronicWarfare.energyNeutralizationResistance.value
        for (effect in fit.hostileEffects.filter { it.enabled }) {
            for (module in effect.affectingModules.filter { it.active }) {
                // Without a neutralization amount, a nosferatu drains by its energyTransferred;
                // modules with neither are skipped.
                val amount = module.energyNeutralized ?: module.energyTransferred.takeIf { module.hasEffect("energyNosferatu") }
                add(Activation(module, -(amount?.value ?: continue) * resonance, module.cycleMillis ?: continue))
            }
            for (drones in effect.affectingDrones.filter { it.active }) {
                val amount = drones.energyNeutralized?.value ?: continue
                // One drain per cycle for the whole group: size × amount.
                add(Activation(null, -drones.size * amount * resonance, drones.cycleMillis ?: continue))
            }
        }
        for (effect in fit.friendlyEffects.filter { it.enabled }) {
            for (module in effect.affectingModules.filter { it.active && it.hasEffect("remoteEnergyTransfer") })
                add(Activation(module, module.energyTransferred?.value ?: continue, module.cycleMillis ?: continue))
        }
    }

    /** Whether nothing ever drains the capacitor, so it stays full. */
    val isStableAtFull: Boolean = activations.none { it.amount < 0 }

    /** The capacitor's level in GJ; below 0 once an activation needed more than was left. */
    var capacity: Double = maxCapacity
        private set

    var currentTimeMillis: Int = 0
        private set

    /**
     * Advances the simulation by [milliseconds], running the activations that start in that time; a module's
     * activation at a time runs only if [shouldActivate] (module, time in ms) returns true.
     */
    fun advanceClock(milliseconds: Int, shouldActivate: (Module, Int) -> Boolean) {
        val end = currentTimeMillis.toDouble() + milliseconds
        var now = currentTimeMillis.toDouble()
        while (true) {
            // Only activations strictly before end run; one at end runs in the next call.
            val next = activations.minOfOrNull { it.nextMillis }?.takeIf { it < end } ?: break
            recharge(next - now)
            now = next
            for (activation in activations.filter { it.nextMillis == next }) {
                // Drone activations always run; module activations ask shouldActivate.
                if ((activation.module == null) || shouldActivate(activation.module, next.toInt()))
                    // Capped at full but never floored, so the level can go below 0.
                    capacity = min(maxCapacity, capacity + activation.amount)
                activation.activations++
                val clip = activation.activationsPerClip
                // The reload pause follows every activationsPerClip-th activation; a skipped
                // activation still counts.
                val reload = if ((clip != null) && (activation.activations % clip == 0)) activation.reloadMillis else 0.0
                activation.nextMillis += activation.periodMillis + reload
            }
        }
        recharge(end - now)
        // Truncated to whole milliseconds.
        currentTimeMillis = end.toInt()
    }

    private fun recharge(millis: Double) {
        // Below 0 the capacitor does not recharge.
        if ((millis <= 0) || (capacity < 0) || (maxCapacity <= 0) || (rechargeMillis <= 0))
            return
        // The square root of the fill fraction nears 1 exponentially. From empty, after
        // rechargeMillis the root is 1 − e^−5 ≈ 0.993, about 98.7 % full.
        val rootFraction = 1 + (sqrt(max(0.0, capacity) / maxCapacity) - 1) * exp(-5 * millis / rechargeMillis)
        capacity = maxCapacity * rootFraction * rootFraction
    }
}
