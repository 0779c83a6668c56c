/*
 * Ktor handler that starts a replay of one session, either the plain way or from the session's
 * dump file, then answers with the replay info as JSON.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.util.appJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun RoutingContext.startReplay(engine: ServerEngine) {
    // A null body becomes an empty object, so the request still fails with 400 at the session_id
    // check.
    val body = call.receiveJsonBody() ?: buildJsonObject { }
    val sid = body["session_id"]?.jsonPrimitive?.content ?: run {
        call.respondError(HttpStatusCode.BadRequest, "session_id required"); return
    }

    // An absent or non-numeric speed such as "fast" plays at 1.0.
    val speed = body["speed"]?.jsonPrimitive?.doubleOrNull ?: 1.0

    try {
        val source = body["source"]?.jsonPrimitive?.content
        // Any other or missing source value takes the plain start path below.
        if (source == "dump" || source == "post") {
            val f = engine.sessionDumpFile(sid)
                ?: return call.respondError(HttpStatusCode.NotFound, "no dump.csv for this session (run Dump first)")
            // Both sources replay the session's dump file; "post" replays it tuned.
            engine.replay.startDump(sid, f.absolutePath, speed, source == "post")
        } else {
            engine.replay.start(sid, speed)
        }
    } catch (e: IllegalArgumentException) {
        return call.respondError(HttpStatusCode.NotFound, "session not found or empty")
    }
    call.respondJson(appJson.encodeToJsonElement(ReplayInfo.serializer(), engine.replay.info()))
}
