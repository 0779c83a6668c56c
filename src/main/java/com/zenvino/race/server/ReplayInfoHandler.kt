package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.server.routing.RoutingContext

/** Responds with the replay's info encoded as JSON. */
suspend fun RoutingContext.respondReplayInfo(engine: ServerEngine) {
    // Encodes with the shared appJson configuration, not a default Json instance.
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
