/*
 * Handles a replay seek request: reads a position in seconds from the JSON body, moves the replay
 * there, broadcasts a snapshot, then returns the replay state as JSON.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun RoutingContext.replaySeek(engine: ServerEngine) {
    // A null body becomes an empty object, so it gets the same 400 as a missing position_s.
    val body = call.receiveJsonBody() ?: buildJsonObject {}
    val pos = body["position_s"]?.jsonPrimitive?.doubleOrNull
    if (pos == null) { call.respondError(HttpStatusCode.BadRequest, "position_s required"); return }
    if (!engine.replay.seek(pos)) { call.respondError(HttpStatusCode.BadRequest, "not active"); return }
    engine.broadcastSnapshot()
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
