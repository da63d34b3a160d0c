/*
 * Exercises FitsContext end to end on real game data, with files in a fresh temporary folder. It
 * covers creating, editing, renaming, duplicating, searching and deleting fits and reading them
 * back after a restart; a round trip through EFT text; and importing XML fittings. restart builds
 * the contexts from the folder's files, so a second call sees only what the first context saved.
 * Each test body runs in runBlocking.
 */
package ixlavik

import eve.data.EveData
import eve.data.ModuleSlotType.HIGH
import eve.data.ModuleSlotType.LOW
import eve.data.ModuleSlotType.MEDIUM
import eve.data.ModuleType
import ixlavik.fitting.Module
import ixlavik.formats.EftExportOptions
import ixlavik.formats.parseEft
import ixlavik.formats.parseXmlFittings
import ixlavik.formats.toEft
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class FitsContextTest {

    @get:Rule
    val tempFolder = TemporaryFolder()

    private val eveData = EveData.load()

    private fun type(name: String) = eveData.itemTypeByName.getValue(name)

    private fun module(name: String) = type(name) as ModuleType

    /** A new start of the program: the fits as they are saved in the data folder. */
    private fun restart(): FitsContext {
        // Settings and skill sets are rebuilt too, from their own files in the same folder, and
        // passed into the fits context.
        val settings = IxlavikSettings.load(File(tempFolder.root, "settings.json"))
        val skillSets = SkillSetsContext(File(tempFolder.root, "skillsets.json"), settings)
        return FitsContext(File(tempFolder.root, "fits.json"), eveData, settings, skillSets)
    }

    @Test
    fun fitIsListedRenamedDuplicatedDeletedAndSurvivesRestart() = runBlocking {
        val fits = restart()
        val handle = fits.create("Brawler", eveData.shipTypeByName.getValue("Rifter"))
        val fit = fits.engineFitOf(handle)
        // The Damage Control in low slot 0 is what the restart below checks for, to show that
        // modifyAndSave saved the edit.
        fits.modifyAndSave { fitModule(fit, LOW, 0, module("Damage Control I")) }
        fits.rename(handle, "Kiter")
        val copy = fits.duplicate(handle, "Kiter copy")
        assertEquals(listOf("Kiter", "Kiter copy"), fits.handles.map { it.name })
        // Search matches word prefixes, so "kit cop" finds only the copy. "rift" finds both fits,
        // though neither name holds it, through their ship type's name.
        assertEquals(listOf(copy), fits.filteredFitHandlesOrNull("kit cop"))
        assertEquals(listOf(handle, copy), fits.filteredFitHandlesOrNull("rift"))
        // Deleting also marks the handle itself as deleted.
        fits.delete(listOf(handle))
        assertTrue(handle.isDeleted)

        val restarted = restart()
        // After the restart only the copy is left, and it still holds the module, so duplicate
        // copies the fitted modules along with the name.
        val reloaded = restarted.handles.single()
        assertEquals("Kiter copy", reloaded.name)
        assertEquals("Damage Control I", restarted.engineFitOf(reloaded).modules.inSlot(LOW, 0)?.name)
    }

    @Test
    fun fitExportedAsEftParsesBackToTheSameFit() = runBlocking {
        val fits = restart()
        val handle = fits.create("Missiles", eveData.shipTypeByName.getValue("Caracal"))
        val fit = fits.engineFitOf(handle)
        fits.modifyAndSave {
            // The fit covers a charge, an offline module, a drone group, an implant, a booster and
            // cargo, so the EFT round trip passes through each of these.
            val launcher = fitModule(fit, HIGH, 1, module("Light Missile Launcher I"))
            setCharge(launcher, type("Scourge Light Missile") as eve.data.ChargeType)
            fitModule(fit, MEDIUM, 0, module("Medium Shield Extender I"), Module.State.OFFLINE)
            addDroneGroup(fit, type("Hobgoblin I") as eve.data.DroneType, 2)
            fitImplant(fit, type("Ocular Filter - Basic") as eve.data.ImplantType)
            fitBooster(fit, type("Synth Blue Pill Booster") as eve.data.BoosterType)
            addCargoItem(fit, type("Nanite Repair Paste"), 50)
        }
        val stored = fits.storedFitOf(handle)
        // Exported with every option included, parsed back and added as a new fit.
        val pasted = fits.add(parseEft(stored.toEft(eveData, EftExportOptions.includeAll), eveData)!!)
        // The added fit has its own id and no skill set, so those two fields are copied over
        // before comparing; every other stored field must survive the round trip.
        assertEquals(stored.copy(fitId = pasted.fitId, skillSetId = null), fits.storedFitOf(pasted))
    }

    @Test
    fun xmlFittingsImportBothFitsAndABrokenFileThrows() = runBlocking {
        val xml = """
            <fittings>
              <fitting name="One"><shipType value="Rifter"/>
                <hardware slot="low slot 1" type="Damage Control I"/>
                <hardware slot="drone bay" qty="3" type="Hobgoblin I"/>
              </fitting>
              <fitting name="Two"><shipType value="Caracal"/><hardware slot="cargo" qty="9" type="EMP S"/></fitting>
            </fittings>""".trimIndent()
        val fits = restart()
        val handles = fits.addAll(parseXmlFittings(xml.byteInputStream(), eveData))
        assertEquals(listOf("One", "Two"), handles.map { it.name })
        val one = fits.engineFitOf(handles[0])
        // "low slot 1" lands at index 1, leaving index 0 empty.
        assertEquals(listOf(null, "Damage Control I"), (0..1).map { one.modules.inSlot(LOW, it)?.name })
        // A drone qty of 3 gives one drone group of size 3.
        assertEquals(3, one.drones.all.single().size)
        assertEquals(9, fits.engineFitOf(handles[1]).cargohold.contents.single().amount)

        // Unclosed XML must throw, and with a non-blank message.
        val error = runCatching { parseXmlFittings("<fittings><fitting>".byteInputStream(), eveData) }.exceptionOrNull()
        assertTrue(error?.message.orEmpty().isNotBlank())
    }
}
