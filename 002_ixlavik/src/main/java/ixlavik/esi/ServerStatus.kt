package ixlavik.esi

import eve.esi.models.GetStatusOk
import stubs.esi.ServerStatusStandIn

/**
 * The status of the game's server (`GET /status/`); answered by a stand-in here, see `stubs/esi`.
 */
suspend fun fetchServerStatus(): GetStatusOk = ServerStatusStandIn.status()
