/*
 * Ktor handler that pauses the replay, pushes a snapshot to connected clients and answers with the
 * replay's current info as JSON.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.pauseReplay(engine: ServerEngine) {
    // A false result from pause() ends the request with 400 before any snapshot is broadcast.
    if (!engine.replay.pause()) {
        return call.respondError(HttpStatusCode.BadRequest, "not playing")
    }
    engine.broadcastSnapshot()
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
