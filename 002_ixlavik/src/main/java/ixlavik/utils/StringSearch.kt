package ixlavik.utils

/**
 * Finds items by word prefixes: an item matches a query when every word of the query is the start
 * of some word of one of the item's texts. Words are runs of letters and digits, compared
 * case-insensitively.
 */
class StringSearch<T> {

    /** The words of each text added for an item, by item, in first-added order. */
    private val textsByItem = LinkedHashMap<T, MutableList<List<String>>>()

    /**
     * Adds [text] as a text by which [item] can be found; an item may have several texts.
     */
    fun addItem(item: T, text: String) {
        // Adding an item again adds another text but keeps its first position.
        textsByItem.getOrPut(item) { mutableListOf() }.add(words(text))
    }

    /**
     * Returns the matching items, each once, in the order they were first added; null when the
     * query has no word.
     */
    suspend fun query(query: String): List<T>? = query(query, allowTypos = false)

    /**
     * As [query]; with [allowTypos], a query word also matches a word that starts with something
     * within one edit (a substitution, an extra or a missing character) of it.
     */
    internal fun query(query: String, allowTypos: Boolean): List<T>? {
        val queryWords = words(query)
        if (queryWords.isEmpty())
            return null

        // Every item is tested on each query, so the cost grows with items times words.
        return textsByItem.mapNotNull { (item, texts) ->
            item.takeIf {
                texts.any { textWords ->
                    queryWords.all { queryWord ->
                        textWords.any { word ->
                            word.startsWith(queryWord) || (allowTypos && isPrefixWithinOneEdit(queryWord, word))
                        }
                    }
                }
            }
        }
    }
}

/**
 * Anything but letters and digits separates words, so "Light-Missile" has the words "light" and
 * "missile".
 */
private val wordRegex = Regex("[\\p{L}\\p{N}]+")

/** Splits [text] into its lower-cased words. */
private fun words(text: String): List<String> =
    wordRegex.findAll(text.lowercase()).map { it.value }.toList()

/**
 * Whether [queryWord] is within one edit of a prefix of [word]. Words shorter than 3 characters
 * are not corrected, as one edit would make them match nearly everything.
 */
private fun isPrefixWithinOneEdit(queryWord: String, word: String): Boolean {
    if (queryWord.length < 3)
        return false
    // i is the first position where the words differ. If there is none, [queryWord] is already a
    // prefix. Against "rifter", "rufter" passes by substitution, "rixfter" by an extra character
    // and "rfter" by a missing one.
    val i = queryWord.indices.firstOrNull { it >= word.length || queryWord[it] != word[it] }
        ?: return true
    val rest = queryWord.substring(i + 1)
    return (i < word.length && word.startsWith(rest, i + 1)) ||  // substitution
            word.startsWith(rest, i) ||  // extra character in the query
            (i < word.length && word.startsWith(queryWord.substring(i), i + 1))  // missing character
}
