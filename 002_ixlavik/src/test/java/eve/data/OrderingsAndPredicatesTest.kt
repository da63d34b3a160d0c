/*
 * Checks the named comparators and type-id predicates against the loaded data. Each comparator
 * assertion gives two items in the wrong order and expects the comparator to swap them. Each
 * predicate assertion compares the full set of items that match.
 */
package eve.data

import eve.data.ordering.AGENCY_BOOSTER_COMPARATOR
import eve.data.ordering.CLASSIC_BOOSTER_COMPARATOR
import eve.data.ordering.IMPLANT_NUMBERS_COMPARATOR
import eve.data.ordering.LEARNING_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR
import eve.data.ordering.SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR
import eve.data.typeid.isCapBooster
import eve.data.typeid.isEmpireNavyFactionItem
import eve.data.typeid.isLowTierPirateFactionItem
import eve.data.typeid.isRemoteArmorRepairerInclAncillary
import eve.data.typeid.isRemoteCapacitorTransmitter
import eve.data.typeid.isRemoteShieldBoosterInclAncillary
import eve.data.typeid.isRemoteStructureRepairer
import org.junit.Assert.assertEquals
import org.junit.Test

class OrderingsAndPredicatesTest {

    private val eveData = EveData.load()
    /**
     * Looks the names up (getValue throws on an unknown one), casts them unchecked, sorts them
     * with the comparator under test and maps back to names. sortedWith is stable, which the tie
     * checks below rely on.
     */
    private fun <T> sorted(comparator: Comparator<T>, vararg names: String) =
        names.map { eveData.itemTypeByName.getValue(it) as T }.sortedWith(comparator).map { (it as EveItemType).name }

    @Test
    fun comparatorsOrderTheirPairsAndTieOthers() {
        val em = "Inherent Implants 'Squire' Capacitor Management EM-80"
        // Implants differing only in their trailing number sort by it, 2 before 5.
        assertEquals(listOf("${em}2", "${em}5"), sorted(IMPLANT_NUMBERS_COMPARATOR, "${em}5", "${em}2"))
        // Basic comes before Standard, even across different learning implants.
        assertEquals(listOf("Ocular Filter - Basic", "Memory Augmentation - Standard"),
            sorted(LEARNING_IMPLANTS_COMPARATOR, "Memory Augmentation - Standard", "Ocular Filter - Basic"))
        // Within one slot, Low-grade comes before Mid-grade.
        assertEquals(listOf("Low-grade Crystal Alpha", "Mid-grade Crystal Alpha"),
            sorted(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR, "Mid-grade Crystal Alpha", "Low-grade Crystal Alpha"))
        // Within one grade, Beta comes before Omega.
        assertEquals(listOf("Low-grade Crystal Beta", "Low-grade Crystal Omega"),
            sorted(SAME_TYPE_PIRATE_IMPLANTS_COMPARATOR, "Low-grade Crystal Omega", "Low-grade Crystal Beta"))
        // Synth comes before Standard for the same booster.
        assertEquals(listOf("Synth Blue Pill Booster", "Standard Blue Pill Booster"),
            sorted(CLASSIC_BOOSTER_COMPARATOR, "Standard Blue Pill Booster", "Synth Blue Pill Booster"))
        assertEquals(listOf("Agency 'Hardshell' TB3 Dose I", "Agency 'Hardshell' TB5 Dose II"),
            sorted(AGENCY_BOOSTER_COMPARATOR, "Agency 'Hardshell' TB5 Dose II", "Agency 'Hardshell' TB3 Dose I"))
        // Items outside a comparator's pairs keep their order
        assertEquals(listOf("Standard Exile Booster", "Synth Blue Pill Booster"),
            sorted(CLASSIC_BOOSTER_COMPARATOR, "Standard Exile Booster", "Synth Blue Pill Booster"))
        // Alpha and Beta of different grades compare as equal, so Mid-grade stays first here even
        // though Low-grade leads within a single slot.
        assertEquals(listOf("Mid-grade Crystal Alpha", "Low-grade Crystal Beta"),
            sorted(SAME_SLOT_PIRATE_IMPLANTS_COMPARATOR, "Mid-grade Crystal Alpha", "Low-grade Crystal Beta"))
    }

    @Test
    fun typeIdPredicates() {
        // Runs a predicate over every loaded item and collects the names of those that match, so
        // any extra match fails the test as surely as a missing one.
        fun matching(predicate: (EveItemType) -> Boolean) = eveData.itemTypeByName.values.filter(predicate).map { it.name }.toSet()
        assertEquals(setOf("Caldari Navy Scourge Light Missile", "Republic Fleet EMP S"), matching { eveData.isEmpireNavyFactionItem(it) })
        assertEquals(setOf("Guristas Scourge Light Missile"), matching { eveData.isLowTierPirateFactionItem(it) })
        assertEquals(setOf("Small Remote Armor Repairer I"), matching { eveData.isRemoteArmorRepairerInclAncillary(it) })
        // The capital booster counts as well as the small one.
        assertEquals(setOf("Small Remote Shield Booster I", "Capital Remote Shield Booster I"), matching { eveData.isRemoteShieldBoosterInclAncillary(it) })
        assertEquals(setOf("Small Remote Capacitor Transmitter I"), matching { eveData.isRemoteCapacitorTransmitter(it) })
        assertEquals(setOf("Small Remote Hull Repairer I"), matching { eveData.isRemoteStructureRepairer(it) })
        // isCapBooster is only called on charges, so each item passes the is check first.
        assertEquals(setOf("Cap Booster 100", "Navy Cap Booster 100"), matching { it is ChargeType && it.isCapBooster() })
    }
}
