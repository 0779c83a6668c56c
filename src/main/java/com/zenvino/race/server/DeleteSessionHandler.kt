package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** DELETE — remove the session named by the "id" path parameter. */
internal suspend fun RoutingContext.deleteSessionHandler(engine: ServerEngine) {
    val id = call.parameters["id"] ?: return respondError(call, HttpStatusCode.BadRequest, "missing id")
    // A false result covers both an unknown id and an active session, so both get the same 400
    // reply.
    if (!engine.recorder.delete(id)) respondError(call, HttpStatusCode.BadRequest, "not found or active")
    else respondJson(call, buildJsonObject { put("deleted", JsonPrimitive(id)) })
}
