/*
 * Deletes one composition by passing a one-element list to `deleteCompositions`.
 */
package ixlavik.ui.tournaments

import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament

fun Tournament.deleteComposition(
    composition: Composition,
) {
    deleteCompositions(listOf(composition))
}
