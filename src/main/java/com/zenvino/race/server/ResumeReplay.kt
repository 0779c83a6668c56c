/*
 * Ktor handler that resumes a paused replay and answers with the replay's current info as JSON.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.resumeReplay(engine: ServerEngine) {
    // A false result from resume() gives 400; on success no snapshot is broadcast, unlike pause.
    if (!engine.replay.resume()) {
        return call.respondError(HttpStatusCode.BadRequest, "not paused")
    }
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
