package ixlavik.tournaments

import ixlavik.IxlavikContext

/** The tournament chosen in the settings as the active one; null if none is. */
val currentTournamentDescriptor: TournamentDescriptor?
    get() = IxlavikContext.settings.activeTournamentId?.let(tournamentDescriptorById::get)

/** Switches between using the current tournament's rules in the fit editor and the new-fit dialog, and not. */
fun toggleUseCurrentTournamentRules() {
    // Flips the flag that TournamentsContext.activeRules reads. It is not written to the settings.
    with(IxlavikContext.tournaments) {
        useCurrentTournamentRules = !useCurrentTournamentRules
    }
}
