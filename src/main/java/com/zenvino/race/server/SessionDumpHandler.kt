/*
 * Requests a dump for one session via the engine and echoes the session id and resolved resume
 * flag on success; any refusal from the engine yields a single 409 response.
 */
package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

// Requests a dump of this session; the body's `resume` flag is passed on to the engine.
internal class SessionDumpHandler(private val engine: ServerEngine) {
    suspend operator fun invoke(context: RoutingContext) {
        val id = context.call.parameters["id"] ?: return context.call.respondError(HttpStatusCode.BadRequest, "missing id")
        val body = context.call.receiveJsonBody() ?: buildJsonObject {}
        // Resume is true only when the body has a resume value whose content is "true", as with
        // JSON true or the string "true"; an absent body leaves it false.
        val resume = body["resume"]?.jsonPrimitive?.content == "true"
        if (engine.requestSessionDump(id, resume)) {
            context.call.respondJson(buildJsonObject {
                put("ok", JsonPrimitive(true))
                put("session_id", JsonPrimitive(id))
                put("resume", JsonPrimitive(resume))
            })
        } else {
            context.call.respondError(
                HttpStatusCode.Conflict,
                "session not found, lacks a recording id, or a dump is in progress",
            )
        }
    }
}
