package com.zenvino.race.server

import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray

/** GET — list the recorder's sessions as a JSON array. */
internal suspend fun RoutingContext.listSessionsHandler(engine: ServerEngine) {
    // The recorder's sessions are sent as given; an empty list yields [].
    call.respondJson(JsonArray(engine.recorder.listSessions()))
}
