/*
 * Checks tournament compositions and tournament rules through the shared context, simulating
 * restarts by initializing it again from the same temporary folder. Compositions are added,
 * renamed, duplicated, pasted from clipboard text and deleted, then read back after a restart. The
 * rules exist only while a current tournament is set, and toggleUseCurrentTournamentRules turns
 * them off.
 */
package ixlavik.tournaments

import eve.data.EveData
import ixlavik.IxlavikContext
import ixlavik.IxlavikSettings
import ixlavik.ui.tournaments.clipboardText
import ixlavik.ui.tournaments.compositionFromClipboardText
import ixlavik.ui.tournaments.deleteComposition
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TournamentsTest {

    @get:Rule
    val tempFolder = TemporaryFolder()

    private val eveData = EveData.load()

    private val descriptor = tournamentDescriptorById.getValue("at21")

    /** A new start of the program, with the data folder as it was saved. */
    private fun restart(): TournamentsContext {
        val dataDir = tempFolder.root
        // initialize is called again on the same folder, so the context it returns reads what the
        // previous start saved.
        IxlavikContext.initialize(eveData, IxlavikSettings.load(dataDir.resolve("settings.json")), dataDir)
        return IxlavikContext.tournaments
    }

    @Test
    fun compositionIsCreatedRenamedDeletedAndSurvivesRestart() = runBlocking {
        val tournament = restart().tournament(descriptor)
        val first = tournament.addEmptyComposition("New Composition")
        first.name = "Kiting"
        val second = tournament.duplicateComposition(first, "Kiting copy")
        val pasted = tournament.addComposition(compositionFromClipboardText("Pair\n\nRifter x2\nCaracal")!!)
        tournament.deleteComposition(second)
        // The reload below reads the saved data, so the test waits until every change has been
        // saved.
        tournament.awaitSaved()

        val reloaded = restart().tournament(descriptor).compositions
        assertEquals(listOf("Kiting", "Pair"), reloaded.map { it.name })
        // The clipboard text comes back with no blank line after the name, even though the pasted
        // text had one.
        assertEquals("Pair\nRifter x2\nCaracal", reloaded[1].clipboardText())
        // A line that is not a ship name makes the whole text fail to parse.
        assertNull(compositionFromClipboardText("Pair\nNot a ship"))
    }

    @Test
    fun currentTournamentRulesRejectIllegalItemsWhileUsed() {
        val tournaments = restart()
        // There are no rules until a current tournament is set.
        assertNull(tournaments.activeRules)
        IxlavikContext.settings.activeTournamentId = descriptor.id
        assertEquals(descriptor, currentTournamentDescriptor)
        val rules = tournaments.activeRules!!
        assertTrue(rules.isShipLegal(eveData.shipTypeByName.getValue("Caracal")))
        assertFalse(rules.isShipLegal(eveData.shipTypeByName.getValue("Tengu")))
        assertFalse(rules.isBoosterLegal(eveData.boosterTypes.first { it.name == "Standard Exile Booster" }))
        // Turning the rules off clears activeRules.
        toggleUseCurrentTournamentRules()
        assertNull(tournaments.activeRules)
    }
}
