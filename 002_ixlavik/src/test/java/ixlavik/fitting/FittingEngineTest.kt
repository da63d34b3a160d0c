/*
 * Checks how the fitting engine computes item attributes: skill bonuses on new fits, module states
 * that switch effects on and off, stacking penalties, subsystems and tactical modes, boosters with
 * side effects, hostile effects between fits, and removal that restores values. Every change runs
 * in an engine.modify block through edit, after which the tests read the recomputed values
 * straight from the items. The last tests call the modifier math directly: operation order,
 * penalty factors and scaling by resonance. The companion's data is loaded once and is also used
 * by FitStatsTest.
 */
package ixlavik.fitting

import eve.data.BoosterType
import eve.data.EveData
import eve.data.ModuleSlotType.LOW
import eve.data.ModuleSlotType.MEDIUM
import eve.data.ModuleType
import eve.data.Modifier.Operation
import eve.data.SubsystemType
import eve.data.TacticalModeType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FittingEngineTest {

    private val engine = FittingEngine(eveData)

    private fun <T> edit(block: FittingEngine.ModificationScope.() -> T) = runBlocking { engine.modify(block) }

    /**
     * The lambda gives every skill the same level, so a skillLevel of 0 shows values with no skill
     * bonus.
     */
    private fun newFit(shipName: String, skillLevel: Int = 5) =
        edit { newFit(eveData.shipTypeByName.getValue(shipName)) { skillLevel } }

    private fun module(name: String) = eveData.itemTypeByName.getValue(name) as ModuleType

    private fun EveItem<*>.value(attributeName: String) = propertyOrNull(eveData.attributes[attributeName])!!.doubleValue

    @Test
    fun newFitShowsBaseValuesChangedBySkills() {
        // Shield Operation: -5% shield recharge time per level
        assertEquals(625_000 * 0.75, newFit("Rifter").ship.value("shieldRechargeRate"), 1e-6)
        // With every skill at 0, the base 625,000 comes through unchanged; at level 5 the line
        // above expects 25% off, which is 468,750.
        assertEquals(625_000.0, newFit("Rifter", skillLevel = 0).ship.value("shieldRechargeRate"), 1e-6)
        // Gunnery: -2% rate of fire per level, to turrets requiring it through Small Projectile Turret
        val fit = newFit("Rifter")
        val gun = edit { fitModule(fit, eve.data.ModuleSlotType.HIGH, 0, module("150mm Light AutoCannon I")) }
        // Five levels at 2% cut the base 2640 by 10%, to 2376.
        assertEquals(2640 * 0.9, gun.value("speed"), 1e-6)
    }

    @Test
    fun moduleStatesGateEffects() {
        val fit = newFit("Caracal")
        val extender = edit { fitModule(fit, MEDIUM, 0, module("Medium Shield Extender I")) }
        // The extender adds its 1050 to the 2100 base shield, and the changed ship property
        // appears among the properties it affects.
        assertEquals(2100.0 + 1050, fit.ship.value("shieldCapacity"), 1e-6)
        assertTrue(fit.ship.propertyOrNull(eveData.attributes["shieldCapacity"]) in extender.affectedProperties)
        edit { setState(extender, Module.State.OFFLINE) }
        // Once the extender is offline, its bonus no longer applies.
        assertEquals(2100.0, fit.ship.value("shieldCapacity"), 1e-6)

        val speed = fit.ship.value("maxVelocity")
        val afterburner = edit { fitModule(fit, MEDIUM, 1, module("1MN Afterburner I"), Module.State.ONLINE) }
        // An afterburner fitted as ONLINE leaves speed unchanged; only ACTIVE applies its effect.
        assertEquals(speed, fit.ship.value("maxVelocity"), 1e-6)
        edit { setState(afterburner, Module.State.ACTIVE) }
        // Active speed is multiplied by 1 + 1.125 × 1,500,000 / 12,410,000, about 1.136.
        assertEquals(speed * (1 + 1.125 * 1_500_000 / (11_910_000 + 500_000)), fit.ship.value("maxVelocity"), 1e-6)
    }

    @Test
    fun damageModsStackWithPenalty() {
        val fit = newFit("Rifter", skillLevel = 0)
        val gun = edit {
            fitModule(fit, LOW, 0, module("Gyrostabilizer I"))
            fitModule(fit, LOW, 1, module("Gyrostabilizer I"))
            fitModule(fit, eve.data.ModuleSlotType.HIGH, 0, module("150mm Light AutoCannon I"))
        }
        // With skills at 0, the gun's own multiplier of 2.0 meets two 7% bonuses. The first
        // applies in full and the second is scaled by 0.869, giving 2.0 × 1.07 × 1.061, about
        // 2.27.
        assertEquals(2.0 * 1.07 * (1 + 0.07 * stackingPenaltyFactor(1)), gun.value("damageMultiplier"), 1e-9)
    }

    @Test
    fun subsystemChangesSlotsAndTacticalModeChangesShip() {
        val tengu = newFit("Tengu")
        val offensive = eveData.subsystemTypeByShipType.getValue(tengu.ship.type)[SubsystemType.Kind.OFFENSIVE]
        // Each offensive subsystem's hiSlotModifier, in list order.
        val hiSlots = offensive.map { it.attributeValues.getDoubleValue(eveData.attributes["hiSlotModifier"]) }
        // A new Tengu fit starts with the first offensive subsystem, so that subsystem's modifier
        // is the ship's high slot count.
        assertEquals(hiSlots[0], tengu.ship.value("hiSlots"), 0.0)
        edit { setSubsystem(tengu, offensive[1]) }
        assertEquals(hiSlots[1], tengu.ship.value("hiSlots"), 0.0)
        // setSubsystem also replaces the required subsystem of that kind.
        assertEquals(offensive[1], tengu.requiredSubsystemByKind[SubsystemType.Kind.OFFENSIVE].type)

        val jackdaw = newFit("Jackdaw")
        val range = jackdaw.ship.value("maxTargetRange")
        edit { setTacticalMode(jackdaw, eveData.tacticalModeTypesOrNull(jackdaw.ship.type)!![TacticalModeType.Kind.SHARPSHOOTER]) }
        // Sharpshooter mode doubles the target range, which the check writes as range / 0.5.
        assertEquals(range / 0.5, jackdaw.ship.value("maxTargetRange"), 1e-6)
    }

    @Test
    fun boosterAndItsSideEffect() {
        val fit = newFit("Rifter")
        val capacity = fit.ship.value("capacitorCapacity")
        val booster = edit { fitBooster(fit, eveData.boosterTypes.first { it.name == "Standard Blue Pill Booster" }) }
        // The side effect chosen is the one that penalizes capacitor capacity.
        val sideEffect: BoosterType.SideEffect = booster.type.sideEffects.first { it.penalizedAttribute.name == "capacitorCapacity" }
        edit { setSideEffectActive(booster, sideEffect, true) }
        // A magnitude of -10 cuts the capacity to 0.9 of its value.
        assertEquals(-10.0, booster.sideEffectMagnitude(sideEffect), 0.0)
        assertEquals(capacity * 0.9, fit.ship.value("capacitorCapacity"), 1e-6)
        edit { setEnabled(booster, false) }
        // Disabling the booster also removes its side effect's penalty.
        assertEquals(capacity, fit.ship.value("capacitorCapacity"), 1e-6)
    }

    @Test
    fun hostileWebFromAnotherFitSlowsTarget() {
        val target = newFit("Rifter")
        val source = newFit("Caracal")
        val speed = target.ship.value("maxVelocity")
        edit {
            fitModule(source, MEDIUM, 0, module("Stasis Webifier I"))
            // The web is fitted with no state given and already takes effect on the target through
            // the hostile link, halving its speed.
            addHostileEffect(target, source)
        }
        assertEquals(speed * 0.5, target.ship.value("maxVelocity"), 1e-6)
        // Changing the source recomputes the target
        edit { setState(source.modules.all.single(), Module.State.ONLINE) }
        // Setting the source's web to ONLINE is enough to restore the target's speed, without
        // touching the target itself.
        assertEquals(speed, target.ship.value("maxVelocity"), 1e-6)
    }

    @Test
    fun editAndUndoGiveBackTheSameValues() {
        val fit = newFit("Caracal")
        // Records every ship property's value so the values can be compared after the module is
        // removed.
        val before = fit.ship.allProperties.associateWith { it.doubleValue }
        edit { fitModule(fit, MEDIUM, 0, module("Medium Shield Extender I")) }
        edit { removeModule(fit, MEDIUM, 0) }
        // Removing the module must undo its effects exactly, in every property.
        assertEquals(before, fit.ship.allProperties.associateWith { it.doubleValue })
    }

    @Test
    fun orderOfOperationsAndStackingPenalty() {
        // Builds a modifier whose value lambda returns the given number.
        fun mod(operation: Operation, value: Double, penalized: Boolean = false) = AppliedModifier(operation, penalized) { value }
        val mods = listOf(mod(Operation.POST_MUL, 2.0), mod(Operation.MOD_ADD, 5.0), mod(Operation.PRE_MUL, 3.0))
        // PRE_MUL, MOD_ADD and POST_MUL apply in that order whatever the list order: (10 × 3 + 5)
        // × 2 = 70.
        assertEquals((10 * 3 + 5) * 2.0, modifiedValue(10.0, true, mods), 1e-9)
        // Penalty factors for the first four modifiers in a chain, rounded to three places; the
        // first is unpenalized.
        assertEquals(listOf(1.0, 0.869, 0.571, 0.283), (0..3).map { Math.round(stackingPenaltyFactor(it) * 1000) / 1000.0 })
        val penalized = listOf(mod(Operation.POST_PERCENT, 10.0, true), mod(Operation.POST_PERCENT, 20.0, true))
        // The larger bonus, 20%, applies in full and the 10% bonus gets factor 0.869: 1.2 ×
        // 1.0869, about 1.304.
        assertEquals(1.2 * (1 + 0.1 * stackingPenaltyFactor(1)), modifiedValue(1.0, false, penalized), 1e-9)
        // With the second argument true, no penalty applies: 1.2 × 1.1 = 1.32.
        assertEquals(1.2 * 1.1, modifiedValue(1.0, true, penalized), 1e-9)
    }

    @Test
    fun remoteModifiersScaleByResonance() {
        // A percentage is scaled directly by the resonance: -50% × 0.6 = -30%.
        assertEquals(-30.0, scaledByResonance(Operation.POST_PERCENT, -50.0, 0.6), 1e-9)
        // A multiplier has its distance from 1 scaled: 1 + (0.5 - 1) × 0.5 = 0.75.
        assertEquals(0.75, scaledByResonance(Operation.POST_MUL, 0.5, 0.5), 1e-9)
    }

    companion object {
        /**
         * Loaded once and shared with FitStatsTest through its import.
         */
        val eveData = EveData.load()
    }
}
