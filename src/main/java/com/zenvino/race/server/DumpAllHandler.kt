/*
 * Starts an all-tag dump through the engine, passing a resume flag read from the optional JSON
 * body, and rejects the request with 409 when the engine declines to start.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.DumpCollector
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

// Starts a dump of all tags and replies with the dumped tag list.
internal class DumpAllHandler(private val engine: ServerEngine) {
    suspend operator fun invoke(context: RoutingContext) {
        val body = context.call.receiveJsonBody() ?: buildJsonObject {}
        // A missing body becomes an empty object, so resume is false; JSON true and the string
        // "true" both have content "true" and enable it.
        val resume = body["resume"]?.jsonPrimitive?.content == "true"
        val started = engine.requestDumpAll(resume)
        if (!started) {
            context.call.respondError(HttpStatusCode.Conflict, "dump already in progress")
            return
        }
        // Push a snapshot before answering.
        engine.broadcastSnapshot()
        context.call.respondJson(buildJsonObject {
            put("ok", JsonPrimitive(true))
            put("tags", JsonArray(DumpCollector.TAG_IDS.map { JsonPrimitive(it) }))
        })
    }
}
