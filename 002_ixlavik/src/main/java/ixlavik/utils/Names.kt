package ixlavik.utils

/** A trailing " copy" or " copy N" of a name. */
private val copySuffixRegex = Regex(" copy( \\d+)?$")

/**
 * Returns the name for a copy of an item named this: "<name> copy", or "<name> copy N" with the
 * lowest N (from 2) that makes it differ from [existingNames]. A name that is itself a copy gives
 * names of the same series ("A copy" → "A copy 2"), not "A copy copy".
 */
fun String.copyName(existingNames: Sequence<String>): String {
    // Only one trailing suffix is stripped. Copying "A copy 3" with {"A copy", "A copy 2"} taken
    // gives "A copy 4".
    val baseName = replace(copySuffixRegex, "")
    val takenNames = existingNames.toSet()
    // This never runs forever, because the taken names are finite and every candidate is distinct.
    return generateSequence(1) { it + 1 }
        .map { if (it == 1) "$baseName copy" else "$baseName copy $it" }
        .first { it !in takenNames }
}

/** Returns the name for a copy of an item named [name]; see [String.copyName]. */
@JvmName("copyNameOf")
fun copyName(name: String, existingNames: Sequence<String>): String = name.copyName(existingNames)

/** Returns the index of [element] in this list, or null if it is not in it. */
fun <T> List<T>.indexOfOrNull(element: T): Int? = indexOf(element).takeIf { it >= 0 }
