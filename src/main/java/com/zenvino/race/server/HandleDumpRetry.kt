package com.zenvino.race.server

import com.zenvino.race.dataplane.DumpCollector
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Handles the dump retry request: re-runs one tag's dump.
 *
 * Body `{ "tag": <int> }` — must be one of [DumpCollector.TAG_IDS]; a missing
 * body is treated as an empty object.
 * Calls [ServerEngine.requestDumpRetry], which refuses while a dump run is
 * already in progress → 409 Conflict. On success, broadcasts one snapshot,
 * then returns `{ "ok": true, "tag": <int> }`.
 */
suspend fun RoutingContext.handleDumpRetry(engine: ServerEngine) {
    // A missing body becomes an empty object, so the request falls through to the "tag required"
    // 400 rather than failing here.
    val body = call.receiveJsonBody() ?: buildJsonObject {}
    val tag = body["tag"]?.jsonPrimitive?.intOrNull
    if (tag == null) {
        call.respondError(HttpStatusCode.BadRequest, "tag (int) required")
        return
    }
    // Checked before calling the engine, so requestDumpRetry only ever sees a listed tag.
    if (tag !in DumpCollector.TAG_IDS) {
        call.respondError(HttpStatusCode.BadRequest, "tag must be one of ${DumpCollector.TAG_IDS}")
        return
    }
    if (!engine.requestDumpRetry(tag)) {
        call.respondError(HttpStatusCode.Conflict, "a dump is in progress")
        return
    }
    // Runs only once the retry is accepted; refused or invalid requests broadcast nothing.
    engine.broadcastSnapshot()
    call.respondJson(buildJsonObject {
        put("ok", JsonPrimitive(true))
        put("tag", JsonPrimitive(tag))
    })
}
