/*
 * Serves the active replay's trajectories as JSON, keyed by position with each point as a nested
 * array, and answers 409 Conflict when no replay runs.
 */
package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Responds with the active replay's session id and its trajectories; conflict if no replay is active. */
internal suspend fun RoutingContext.replayTracks(engine: ServerEngine) {
    // Checked first, so without a replay the handler answers 409 and reads nothing else.
    if (!engine.replay.active) {
        call.respondError(HttpStatusCode.Conflict, "no active replay")
        return
    }
    val tracks = engine.replay.trajectories()
    val body = buildJsonObject {
        // A missing session id becomes explicit JSON null, so the key is always present.
        put("session_id", engine.replay.sessionId?.let { JsonPrimitive(it) } ?: JsonNull)
        put("tracks", buildJsonObject {
            for ((position, points) in tracks) {
                put(position, JsonArray(points.map { p -> JsonArray(p.map { JsonPrimitive(it) }) }))
            }
        })
    }
    call.respondJson(body)
}
