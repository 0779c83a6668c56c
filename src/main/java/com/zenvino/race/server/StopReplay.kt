/*
 * Ktor handler that stops replay, pushes a snapshot and returns the resulting replay info as JSON.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.server.routing.RoutingContext

/** Stops playback and broadcasts a fresh snapshot. */
internal suspend fun RoutingContext.stopReplay(engine: ServerEngine) {
    // Stopping first means the broadcast snapshot reflects the stopped state.
    engine.replay.stop()
    engine.broadcastSnapshot()
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
