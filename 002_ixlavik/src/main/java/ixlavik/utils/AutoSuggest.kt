package ixlavik.utils

/**
 * Returns an auto-suggest function over [items], found by the word prefixes of their names (see
 * [StringSearch]). A query shorter than [minCharsToMatch], once trimmed, suggests nothing. The
 * results keep the items' order, or are sorted by [comparator] when given. With
 * [expandQueryToHandleTypos], a query that matches nothing is tried again allowing one typo per
 * word.
 */
fun <T> autoSuggest(
    items: Iterable<T>,
    minCharsToMatch: Int,
    getItemName: (T) -> String,
    comparator: Comparator<in T>? = null,
    expandQueryToHandleTypos: Boolean = false
): suspend (String) -> List<T> {
    // The index is built once, here. Items added to [items] afterwards are never found.
    val search = StringSearch<T>()
    for (item in items)
        search.addItem(item, getItemName(item))

    return { query ->
        val trimmedQuery = query.trim()
        // The length counts every character of the trimmed query, not only word characters.
        if (trimmedQuery.length < minCharsToMatch)
            emptyList()
        else {
            // A query with no word, such as "--", gives null, which becomes no results.
            var results = search.query(trimmedQuery).orEmpty()
            // Typo matching runs only when exact prefixes find nothing, so its looser matches
            // never mix with exact ones.
            if (results.isEmpty() && expandQueryToHandleTypos)
                results = search.query(trimmedQuery, allowTypos = true).orEmpty()
            // sortedWith is stable, so items the comparator ties keep their original order.
            if (comparator == null) results else results.sortedWith(comparator)
        }
    }
}

/**
 * Returns an auto-suggest function that keeps only the results of [autoSuggest] that pass [filter].
 */
@JvmName("filterResultsOf")
fun <T> filterResults(
    autoSuggest: suspend (String) -> List<T>,
    filter: (T) -> Boolean
): suspend (String) -> List<T> = { query -> autoSuggest(query).filter(filter) }

/**
 * Returns an auto-suggest function that keeps only the results that pass [filter].
 */
fun <T> (suspend (String) -> List<T>).filterResults(filter: (T) -> Boolean): suspend (String) -> List<T> =
    filterResults(this, filter)

/**
 * Returns an auto-suggest function that keeps only the results that pass [filter]; no results
 * (null) stay null.
 */
@JvmName("filterNullableResults")
fun <T> (suspend (String) -> List<T>?).filterResults(filter: (T) -> Boolean): suspend (String) -> List<T>? =
    { query -> this(query)?.filter(filter) }

/**
 * Returns an auto-suggest function that gives [items] for a blank query, and the results of
 * [autoSuggest] otherwise.
 */
fun <T> onEmptyQueryReturn(
    autoSuggest: suspend (String) -> List<T>,
    items: () -> List<T>
): suspend (String) -> List<T> = { query -> if (query.isBlank()) items() else autoSuggest(query) }

/**
 * Returns an auto-suggest function that gives [items] for a blank query, and this function's
 * results otherwise.
 */
@JvmName("onEmptyQueryReturnOf")
fun <T> (suspend (String) -> List<T>).onEmptyQueryReturn(items: () -> List<T>): suspend (String) -> List<T> =
    onEmptyQueryReturn(this, items)
