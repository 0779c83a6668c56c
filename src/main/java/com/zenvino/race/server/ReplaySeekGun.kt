/*
 * Handles the seek-to-gun request: checks the replay is active, reads its gun offset, seeks,
 * pauses, broadcasts a snapshot and returns the replay state as JSON.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

// Jumps the active replay to the gun time and pauses there.
internal suspend fun RoutingContext.replaySeekGun(engine: ServerEngine) {
    // Activity is checked before the gun, so an inactive replay gets 409, not the 400 for no gun.
    if (!engine.replay.active) { call.respondError(HttpStatusCode.Conflict, "no active replay"); return }
    val gun = engine.replay.gunOffsetS
    if (gun == null) { call.respondError(HttpStatusCode.BadRequest, "session has no gun"); return }
    engine.replay.seek(gun)
    engine.replay.pause()
    engine.broadcastSnapshot()
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
