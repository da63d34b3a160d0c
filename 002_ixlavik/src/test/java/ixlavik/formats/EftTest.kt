/*
 * Checks reading and writing fits in a text format with a bracketed ship-and-name header, modules
 * grouped by rack, and drones and cargo given with counts. It also checks items that cannot be
 * resolved. parseEft returns null when the text cannot become a fit at all, and toEft writes the
 * sections back as the export options allow.
 */
package ixlavik.formats

import eve.data.EveData
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.LOW
import eve.data.ModuleSlotType.MEDIUM
import ixlavik.StoredCargoItem
import ixlavik.StoredDroneGroup
import ixlavik.StoredModule
import ixlavik.fitting.Module
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class EftTest {

    private val eveData = EveData.load()

    private fun id(name: String) = eveData.itemTypeByName.getValue(name).itemId

    @Test
    fun unknownItemIsSkippedAndTheRestImported() {
        // The unknown module name is dropped, while the items on either side of it land in the low
        // rack in order.
        val fit = parseEft("[Rifter, Odd]\nDamage Control I\nMystery Module II\nGyrostabilizer I", eveData)!!
        assertEquals(listOf(id("Damage Control I"), id("Gyrostabilizer I")), fit.rack(LOW).map { it?.typeId })
    }

    @Test
    fun parsingEdgeCases() {
        val text = """

            [Caracal, Edge cases, with a comma]
            [Empty Low slot]
            Damage Control I

            Medium Shield Extender I /OFFLINE
            Light Missile Launcher I, Scourge Light Missile
            Hobgoblin I x3
            EMP S x100
        """.trimIndent()
        val fit = parseEft(text, eveData)!!
        // Only the first comma splits the header, so the rest of the header, commas and all,
        // becomes the fit name.
        assertEquals("Edge cases, with a comma", fit.name)
        // "[Empty Low slot]" keeps its place as a null entry ahead of the module that follows it.
        assertEquals(listOf(null, StoredModule(id("Damage Control I"))), fit.rack(LOW))
        assertEquals(listOf(StoredModule(id("Medium Shield Extender I"), Module.State.OFFLINE)), fit.rack(MEDIUM))
        assertEquals(listOf(StoredModule(id("Light Missile Launcher I"), chargeTypeId = id("Scourge Light Missile"))), fit.rack(HIGH))
        assertEquals(listOf(StoredDroneGroup(id("Hobgoblin I"), 3)), fit.drones)
        assertEquals(listOf(StoredCargoItem(id("EMP S"), 100)), fit.cargo)

        // Text with no bracketed header, or with a ship name not found in the data, gives null.
        assertNull(parseEft("Damage Control I\nGyrostabilizer I", eveData))
        assertNull(parseEft("[Titan, Unknown ship]\nDamage Control I", eveData))
    }

    @Test
    fun exportLeavesOutWhatTheOptionsExclude() {
        val fit = parseEft("[Rifter, Drones]\nDamage Control I\n\nHobgoblin I x2\nEMP S x5", eveData)!!
        val options = EftExportOptions.includeAll.copy(includeDrones = false)
        // The drone section is left out; the remaining sections are separated by blank lines, with
        // one after the header.
        assertEquals("[Rifter, Drones]\n\nDamage Control I\n\nEMP S x5", fit.toEft(eveData, options))
    }
}
