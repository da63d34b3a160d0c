package ixlavik.ui.tournaments

import ixlavik.tournaments.Composition
import ixlavik.tournaments.Tournament

fun deleteComposition(
    tournament: Tournament,
    composition: Composition,
) {
    // The tournament deletes in batches, so the single composition is wrapped in a list.
    tournament.deleteCompositions(listOf(composition))
}
