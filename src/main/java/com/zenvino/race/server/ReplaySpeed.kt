/*
 * Handles a replay speed change: reads speed from the JSON body, applies it and returns the
 * updated replay state as JSON, with no snapshot broadcast.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun RoutingContext.replaySpeed(engine: ServerEngine) {
    val body = call.receiveJsonBody() ?: buildJsonObject {}
    val sp = body["speed"]?.jsonPrimitive?.doubleOrNull
    if (sp == null) { call.respondError(HttpStatusCode.BadRequest, "speed required"); return }
    // Any false from setSpeed is answered with 400 "not active"; setSpeed alone decides which
    // values it takes.
    if (!engine.replay.setSpeed(sp)) { call.respondError(HttpStatusCode.BadRequest, "not active"); return }
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
