/*
 * Checks the derived fit statistics that the fitting engine produces: defenses, lock time, jam
 * chance, capacitor stability, recharge rate, damage output, and remote repair and neutralizer
 * amounts. Fits are built through edit, which runs one modification block on the engine and
 * returns what the block returns, so each test can keep the module it just fitted. Most checks
 * compare a stat read from a fit with the same formula written out by hand, along with the edge
 * cases at zero.
 */
package ixlavik.fitting

import eve.data.DroneType
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.LOW
import eve.data.ModuleSlotType.MEDIUM
import eve.data.ModuleType
import eve.data.SensorType
import ixlavik.fitting.FittingEngineTest.Companion.eveData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.asinh
import kotlin.math.pow

class FitStatsTest {

    private val engine = FittingEngine(eveData)

    /**
     * Wraps the suspending engine.modify in runBlocking so tests can call it outside a coroutine;
     * the block's result is passed back.
     */
    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T) = runBlocking { engine.modify(block) }

    /**
     * The lambda gives every skill level 5.
     */
    private fun newFit(shipName: String) = edit { newFit(eveData.shipTypeByName.getValue(shipName)) { 5 } }

    private fun type(name: String) = eveData.itemTypeByName.getValue(name)

    /**
     * Reads an attribute's current value on an item; the !! makes a missing property fail the test
     * at once.
     */
    private fun EveItem<*>.value(attributeName: String) = propertyOrNull(eveData.attributes[attributeName])!!.doubleValue

    @Test
    fun defensesHpResistsAndEhp() {
        val shield = newFit("Rifter").defenses.shield
        assertEquals(450.0, shield.hp.value, 0.0)
        // The expected shield values average 2.9 / 4 = 0.725 per damage type, so the resist factor
        // is 1 - 0.725 = 0.275 and the EHP is 450 / 0.725, about 621.
        assertEquals(1 - 2.9 / 4, shield.resistFactor, 1e-9)
        assertEquals(450 / 0.725, shield.ehp, 1e-9)
        // EHP is HP divided by the average of the four values, so all zeros gives infinity and HP
        // 0 gives 0.
        assertEquals(Double.POSITIVE_INFINITY, effectiveHp(100.0, listOf(0.0, 0.0, 0.0, 0.0)), 0.0)
        assertEquals(0.0, effectiveHp(0.0, listOf(1.0, 1.0, 1.0, 1.0)), 0.0)
    }

    @Test
    fun lockTimeForSignature() {
        val scanResolution = newFit("Rifter").targeting.scanResolution.value
        // Lock time is 40,000,000 / (scan resolution × asinh(signature)²); with the Rifter's 660
        // and a signature of 35, that is 40,000,000 / (660 × 4.249²), about 3,360. A scan
        // resolution of 0 gives infinity.
        assertEquals(40_000_000 / (660 * asinh(35.0).pow(2)), lockTime(scanResolution, 35.0), 1e-9)
        assertEquals(Double.POSITIVE_INFINITY, lockTime(0.0, 35.0), 0.0)
    }

    @Test
    fun sensorStrengthAndJamChance() {
        val target = newFit("Rifter")
        val source = newFit("Caracal")
        // The block's last expression, the fitted ECM module, is what edit returns.
        val ecm = edit {
            addHostileEffect(target, source)
            addDroneGroup(source, type("Hornet EC-300") as DroneType, 2)
            fitModule(source, MEDIUM, 0, type("Multispectral ECM I") as ModuleType)
        }
        assertEquals(SensorType.LADAR, target.targeting.sensors.type)
        assertEquals(9.0, target.targeting.sensors.strength.value, 0.0)
        // One ECM against a sensor strength of 9 gives 2.4 / 9, about 0.267.
        assertEquals(2.4 / 9, jamChance(target, listOf(ecm)), 1e-9)
        val effect = target.hostileEffects.single()
        val chance = jamChance(SensorType.LADAR, 9.0, 1.0, effect.affectingModules, ecmDrones = effect.affectingDrones)
        // Each jammer is rolled independently, so the chance is 1 minus the product of the misses:
        // 1 - (1 - 0.267) × (1 - 1/9)², about 0.42 with the two drones.
        assertEquals(1 - (1 - 2.4 / 9) * (1 - 1.0 / 9).pow(2), chance, 1e-9)
        // A sensor strength of 0 gives certain jamming, while a third argument of 0.0 gives no
        // chance at all.
        assertEquals(1.0, jamChance(SensorType.LADAR, 0.0, ecmModules = listOf(ecm)), 0.0)
        assertEquals(0.0, jamChance(SensorType.LADAR, 9.0, 0.0, listOf(ecm)), 0.0)
    }

    /**
     * Steps the simulation one second at a time for up to an hour of simulated time. It returns
     * the second at which capacity first drops below zero, or null if that does not happen within
     * the hour.
     */
    private fun CapacitorSimulation.secondsUntilDry(): Int? {
        while (currentTimeMillis < 3_600_000) {
            advanceClock(1000) { _, _ -> true }
            if (capacity < 0) return currentTimeMillis / 1000
        }
        return null
    }

    @Test
    fun capacitorStableOrRunningDry() {
        val fit = newFit("Rifter")
        assertTrue(fit.capacitor.simulation().isStableAtFull)
        // After the repairer is fitted, the capacitor must run dry between one and ten minutes
        // into the simulation.
        edit { fitModule(fit, LOW, 0, type("Small Armor Repairer I") as ModuleType) }
        // 40 GJ every 6 s against at most 5 GJ/s of recharge
        assertEquals(true, fit.capacitor.simulation().secondsUntilDry() in 60..600)

        val caracal = newFit("Caracal")
        edit { fitModule(caracal, MEDIUM, 0, type("Small Shield Booster I") as ModuleType) }
        val simulation = caracal.capacitor.simulation()
        // The capacitor is not stable at full, yet secondsUntilDry stays null: it drops but does
        // not go below zero within an hour.
        assertEquals(false, simulation.isStableAtFull)
        assertEquals(null, simulation.secondsUntilDry())
    }

    @Test
    fun regenerationCurvePeaksAtQuarter() {
        // The peak rate is 2.5 × capacity / recharge time in seconds: 2.5 × 1000 / 100 = 25.
        assertEquals(25.0, maxRechargeRate(1000.0, 100_000.0), 1e-9)
        // The rate is 10 × capacity / time × (√(level/capacity) − level/capacity). At half
        // capacity that is 100 × (0.707 − 0.5), about 20.7; at a quarter it is 100 × (0.5 − 0.25)
        // = 25, the peak above.
        assertEquals(10.0 * (0.5.pow(0.5) - 0.5), rechargeRate(500.0, 1000.0, 100_000.0) / 10, 1e-9)
        assertEquals(0.0, rechargeRate(1000.0, 1000.0, 100_000.0), 1e-9)
        // A capacity of 0 gives a rate of 0.
        assertEquals(0.0, rechargeRate(10.0, 0.0, 100_000.0), 0.0)
    }

    @Test
    fun weaponAndFitDamage() {
        val fit = newFit("Rifter")
        val gun = edit {
            addDroneGroup(fit, type("Hobgoblin I") as DroneType, 2)
            fitModule(fit, HIGH, 0, type("150mm Light AutoCannon I") as ModuleType).also { setCharge(it, type("EMP S") as eve.data.ChargeType) }
        }
        // The loaded gun's volley is 12 times its damage multiplier, and its DPS is that volley
        // per cycle, with speed taken in milliseconds.
        val volley = 12 * gun.value("damageMultiplier")
        assertEquals(volley, gun.volleyDamage!!, 1e-9)
        assertEquals(volley * 1000 / gun.value("speed"), gun.dps!!, 1e-9)
        val drones = fit.drones.all.single()
        // Each of the two drones adds 3 times its damage multiplier to the group's volley.
        assertEquals(2 * 3 * drones.value("damageMultiplier"), drones.totalVolleyDamage!!, 1e-9)
        // Fit DPS adds the gun's DPS to the drones' total volley divided by 4.
        assertEquals(gun.dps!! + drones.totalVolleyDamage!! / 4, fit.firepower.dps, 1e-9)
    }

    @Test
    fun remoteRepairAndNeutralizationAmounts() {
        val fit = newFit("Rifter")
        val (repairer, neutralizer) = edit {
            listOf("Small Remote Shield Booster I", "Small Energy Neutralizer I")
                .mapIndexed { i, name -> fitModule(fit, HIGH, i, type(name) as ModuleType) }
        }
        // 45 HP per cycle at 7.5 HP/s means a 6 s cycle; the neutralizer's 36 per cycle at 3 per
        // second means a 12 s cycle.
        assertEquals(45.0, repairer.shieldHpBoosted!!.value, 0.0)
        assertEquals(7.5, repairer.shieldHpBoostedPerSecond!!, 1e-9)
        assertEquals(36.0, neutralizer.energyNeutralized!!.value, 0.0)
        assertEquals(3.0, neutralizer.energyNeutralizedPerSecond!!, 1e-9)
        // A module that boosts no shield yields null rather than 0.
        assertEquals(null, neutralizer.shieldHpBoostedPerSecond)
    }
}
