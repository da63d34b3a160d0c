/*
 * Checks that the shared context, once initialized from the shipped item data and a settings file
 * in a temporary folder, suggests items whose names match the query by word prefixes.
 */
package ixlavik

import eve.data.EveData
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class IxlavikContextTest {

    @get:Rule
    val tempFolder = TemporaryFolder()

    @Test
    fun autoSuggestFindsItemsByWordPrefixesInShippedData() = runBlocking {
        val dataDir = tempFolder.root
        // initialize must run before autoSuggest is read, since autoSuggest belongs to the context
        // it sets up; the temporary folder serves as both the settings location and the data
        // directory.
        IxlavikContext.initialize(EveData.load(), IxlavikSettings.load(dataDir.resolve("settings.json")), dataDir)
        with(IxlavikContext.autoSuggest) {
            assertEquals(listOf("Caracal"), shipTypes("car").map { it.name })
            // Modules, charges and drones are cargo items
            suspend fun cargoNames(query: String) = cargoItemTypes(query).map { it.name }
            // Each query word only has to begin some word of the name, in any order, so "fury
            // scou" finds "Scourge Fury Light Missile"; every query here is expected to yield
            // exactly one item.
            assertEquals(listOf("Stasis Webifier I"), cargoNames("sta web"))
            assertEquals(listOf("Scourge Fury Light Missile"), cargoNames("fury scou"))
            assertEquals(listOf("Hobgoblin I"), cargoNames("hobg"))
            assertEquals(listOf("Ocular Filter - Basic"), implantTypes("ocular ba").map { it.name })
            assertEquals(listOf("Standard Exile Booster"), boosterTypes("exile").map { it.name })
        }
    }
}
