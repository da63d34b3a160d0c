/*
 * Checks the utils helpers: copy naming, grouped undo/redo actions, word-prefix auto-suggest with
 * optional typo tolerance, and StringSearch with result filtering. Each test builds its data
 * inline, and the suspend helpers run inside runBlocking.
 */
package ixlavik.utils

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class UtilsTest {

    @Test
    fun copiedNameGetsCopyThenNumbers() {
        val names = mutableListOf("Rifter")
        // Each copy is named from the original against every name so far, so the suffix climbs:
        // "Rifter copy", then "copy 2", then "copy 3".
        repeat(3) { names += names[0].copyName(names.asSequence()) }
        assertEquals(listOf("Rifter", "Rifter copy", "Rifter copy 2", "Rifter copy 3"), names)
        // A copy of a copy continues the series
        assertEquals("Rifter copy 4", copyName("Rifter copy 2", existingNames = names.asSequence()))
    }

    @Test
    fun undoOfGroupedActionRevertsPartsInReverseOrder() = runBlocking {
        val log = mutableListOf<String>()
        fun action(name: String) = object : UndoRedoAction<MutableList<String>> {
            override suspend fun MutableList<String>.perform() { add("do $name") }
            override suspend fun MutableList<String>.revert() { add("undo $name") }
        }
        val group = groupUndoRedoActions(listOf(action("a"), action("b"))).undoRedoTogether(action("c"))
        // perform and revert are extension members on MutableList, so they can be called only
        // within the action's scope.
        with(group) {
            log.perform()
            log.revert()
        }
        assertEquals(listOf("do a", "do b", "do c", "undo c", "undo b", "undo a"), log)
    }

    @Test
    fun autoSuggestMatchesWordPrefixes() = runBlocking {
        val suggest = autoSuggest(
            items = listOf("Warp Scrambler II", "Warp Disruptor II", "Stasis Webifier II"),
            minCharsToMatch = 2,
            getItemName = { it },
            comparator = compareBy { it }
        )
        // Matching ignores case and surrounding spaces, and the comparator orders the results,
        // putting Disruptor before Scrambler.
        assertEquals(listOf("Warp Disruptor II", "Warp Scrambler II"), suggest("  warp "))
        // Query words may come in any order, and each must match the start of some word in the
        // name.
        assertEquals(listOf("Warp Scrambler II"), suggest("scr wa"))
        assertEquals(emptyList<String>(), suggest("w"))  // shorter than minCharsToMatch
        assertEquals(emptyList<String>(), suggest("arp"))  // not a word start
    }

    @Test
    fun typosAreToleratedOnlyWhenNothingMatches() = runBlocking {
        val items = listOf("Hobgoblin I", "Hornet I")
        val suggest = autoSuggest(items, 2, { it }, expandQueryToHandleTypos = true)
        assertEquals(listOf("Hobgoblin I"), suggest("hobgoblim"))  // substitution
        assertEquals(listOf("Hornet I"), suggest("hrnet"))  // missing character
        assertEquals(listOf("Hornet I"), suggest("hornnet"))  // extra character
        // Without expandQueryToHandleTypos, the same misspelled query finds nothing.
        assertEquals(emptyList<String>(), autoSuggest(items, 2, { it })("hrnet"))
    }

    @Test
    fun stringSearchGivesNullForQueryWithoutWordsAndEachItemOnce() = runBlocking {
        val search = StringSearch<Int>()
        search.addItem(1, "Shield Capacity")
        // Item 1 is added under two texts but must come back only once.
        search.addItem(1, "shieldCapacity")
        search.addItem(2, "Armor HP")
        // A query with no words gives null rather than an empty list.
        assertNull(search.query(" - "))
        assertEquals(listOf(1), search.query("shi"))
        // The source ignores the query; the predicate keeps only 1 and 2.
        assertEquals(listOf(1, 2), filterResults<Int>({ listOf(1, 2, 3) }) { it < 3 }("x"))
    }
}
