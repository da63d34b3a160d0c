package ixlavik.tournaments

import eve.data.EveData
import ixlavik.IxlavikSettings
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

class TournamentsTest {

    @get:Rule
    val tempFolder = TemporaryFolder()

    private val eveData = EveData.load()

    private val settings by lazy { IxlavikSettings.load(File(tempFolder.root, "settings.json")) }

    private fun restart() = TournamentsContext(File(tempFolder.root, "tournaments"), eveData, settings)

    private val descriptor = tournamentDescriptorById.getValue("at21")

    @Test
    fun compositionIsCreatedRenamedDeletedAndSurvivesRestart() = runBlocking {
        val tournament = restart().tournament(descriptor)
        val first = tournament.addEmptyComposition("New Composition")
        first.name = "Kiting"
        val second = tournament.duplicateComposition(first, "Kiting copy")
        tournament.addEmptyComposition("Brawling")
        tournament.deleteCompositions(listOf(second))
        tournament.awaitSaved()

        assertEquals(listOf("Kiting", "Brawling"), restart().tournament(descriptor).compositions.map { it.name })
    }

    @Test
    fun rulesRejectIllegalItemsWhileUsed() {
        val tournaments = restart()
        assertNull(tournaments.activeRules)
        settings.activeTournamentId = descriptor.id
        val rules = tournaments.activeRules!!
        assertTrue(rules.isShipLegal(eveData.shipTypeByName.getValue("Caracal")))
        assertFalse(rules.isShipLegal(eveData.shipTypeByName.getValue("Tengu")))
        assertFalse(rules.isBoosterLegal(eveData.boosterTypes.first { it.name == "Standard Exile Booster" }))
        tournaments.useCurrentTournamentRules = false
        assertNull(tournaments.activeRules)
    }
}
