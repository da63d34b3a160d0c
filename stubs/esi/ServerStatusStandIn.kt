// Stand-in for the game's ESI server status (GET /status/): never touches the network.
package stubs.esi

import eve.esi.models.GetStatusOk
import java.time.LocalDate
import java.time.ZoneOffset

/**
 * Answers as the game's server would while it is up: a fixed player count, and the daily restart at 11:00 UTC today
 * as the start time.
 */
object ServerStatusStandIn {

    fun status(): GetStatusOk = GetStatusOk(
        players = 23_456,
        serverVersion = "stand-in",
        startTime = LocalDate.now(ZoneOffset.UTC).atTime(11, 0).toInstant(ZoneOffset.UTC).toString(),
    )
}
