/*
 * Checks the game data from EveData.load() against known items: lookups by id and name, structural
 * invariants, which charges fit which modules, how projected effects are classed, what the
 * auxiliary ship can fit, the cargo list and the market group tree. JUnit makes a new instance for
 * each test method, so the data is loaded once per test.
 */
package eve.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class EveDataTest {

    private val eveData = EveData.load()
    /**
     * Looks an item up by exact name and casts it, unchecked, to whatever type the caller asks
     * for; getValue throws for an unknown name.
     */
    private fun <T : EveItemType> type(name: String) = eveData.itemTypeByName.getValue(name) as T

    @Test
    fun loadsAndFindsTypesByIdAndName() {
        val rifter = eveData.shipTypeByName.getValue("Rifter")
        assertEquals(rifter, eveData.shipType(rifter.itemId))
        // The list is in high, medium, low order, so the Rifter must have 4 high slots and 3 each
        // of medium and low.
        assertEquals(listOf(4, 3, 3), rifter.fitting.slots.let { listOf(it.high, it.med, it.low) })
        assertEquals("Minmatar Frigate", eveData.skillType(rifter.requiredSkills.single().skillId).name)
        // Name lookup is case-sensitive: the lower-cased name finds nothing.
        assertNull(eveData.shipTypeByName["rifter"])
        assertFalse(eveData.auxiliaryShipType in eveData.shipTypes)
        // An id that is not a ship's (here a charge's) must make shipType fail rather than return
        // a value.
        assertTrue(runCatching { eveData.shipType(type<EveItemType>("EMP S").itemId) }.isFailure)
    }

    @Test
    fun invariantsHold() {
        // Exactly the rig modules have a rig size: a rig without one, or a non-rig with one,
        // fails.
        assertTrue(eveData.moduleTypes.all { (it.slotType == ModuleSlotType.RIG) == (it.rigSize != null) })
        assertEquals(listOf("Jackdaw"), eveData.tacticalModeTypesByShipType.keys.map { it.name })
        // The ship types of group 963 must be exactly the keys of the subsystem map, and each kind
        // under each ship must list at least one subsystem.
        val strategicCruisers = eveData.shipTypes.filter { it.groupId == 963 }
        assertEquals(strategicCruisers.toSet(), eveData.subsystemTypeByShipType.keys)
        assertTrue(eveData.subsystemTypeByShipType.values.all { byKind -> byKind.values.all { it.isNotEmpty() } })
        // Walks the required-skill tree depth first, carrying the skills on the current path;
        // meeting one again is a cycle and fails. A skill with no requirements has depth 1, a
        // skill needing it has depth 2, and so on.
        fun requirementDepth(skillId: Int, seen: Set<Int>): Int {
            assertFalse("Skill cycle at $skillId", skillId in seen)
            return 1 + (eveData.skillType(skillId).requiredSkills.maxOfOrNull { requirementDepth(it.skillId, seen + skillId) } ?: 0)
        }
        val depths = eveData.itemTypeByName.values.flatMap { it.requiredSkills }.map { requirementDepth(it.skillId, emptySet()) }
        assertTrue(depths.max() >= 4)
        // Every item's icon id, when set, must have a matching PNG on the classpath.
        assertTrue(eveData.itemTypeByName.values.all { it.iconId == null || javaClass.getResource("/icons/items/${it.iconId}.png") != null })
    }

    @Test
    fun chargesForModuleMatchGroupSizeAndCapacity() {
        // Names are compared as sets, so the order chargesForModule returns them in does not
        // matter.
        fun charges(module: String) = eveData.chargesForModule(type(module)).map { it.name }.toSet()
        assertEquals(setOf("EMP S", "Republic Fleet EMP S"), charges("150mm Light AutoCannon I"))
        assertTrue("Barrage S" in charges("150mm Light AutoCannon II"))
        assertEquals(5, charges("Light Missile Launcher I").size)
        assertEquals(setOf("Cap Booster 100", "Navy Cap Booster 100"), charges("Small Capacitor Booster I"))
        // A module that takes no charges gives an empty set.
        assertEquals(emptySet<String>(), charges("Damage Control I"))
    }

    @Test
    fun projectedEffectsAndFittingOnTheAuxiliaryShip() {
        val web = type<ModuleType>("Stasis Webifier I")
        val capitalBooster = type<ModuleType>("Capital Remote Shield Booster I")
        assertTrue(eveData.isOffensive(web) && eveData.isOffensive(type<DroneType>("Hornet EC-300")))
        assertTrue(eveData.isAssistive(capitalBooster) && !eveData.isOffensive(capitalBooster))
        assertFalse(eveData.isAssistive(type<ModuleType>("Damage Control I")))
        assertTrue(eveData.auxiliaryShipType.canFit(web))
        assertFalse(eveData.auxiliaryShipType.canFit(capitalBooster))
        // The ship with id 587 takes the small extender but not the medium one.
        assertFalse(eveData.shipType(587).canFit(type("Medium Core Defense Field Extender I")))
        assertTrue(eveData.shipType(587).canFit(type("Small Core Defense Field Extender I")))
    }

    @Test
    fun listsAndMarketGroups() {
        assertTrue(eveData.cargoItemTypes.none { it is ShipType || it is SkillType || it is TacticalModeType })
        assertTrue(eveData.cargoItemTypes.any { it is SubsystemType } && eveData.cargoItemTypes.any { it.name == "Mobile Depot" })
        val groups = eveData.marketGroups
        val filaments = groups.filaments
        // isAncestorOf counts a group as its own ancestor, and it is directed: enhancers sit under
        // the Implants & Boosters root but not under boosters.
        assertTrue(groups.isAncestorOf(filaments, filaments))
        assertTrue(groups.isAncestorOf(groups.rootGroups.single { it.name == "Implants & Boosters" }, groups.attributeEnhancers))
        assertFalse(groups.isAncestorOf(groups.attributeEnhancers, groups.boosters))
        assertEquals(listOf("Calm Exotic Filament"), groups.itemTypes(filaments).map { it.name })
    }
}
