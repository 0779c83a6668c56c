package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/** POST — end the current recording and respond with its metadata, or 400 when not recording. */
internal suspend fun RoutingContext.stopRecordingHandler(engine: ServerEngine) {
    // A null result means no recording was active, which is reported as 400.
    val meta = engine.stopRecordingWithTags()
    if (meta == null) call.respondError(HttpStatusCode.BadRequest, "not recording")
    else call.respondJson(meta)
}
