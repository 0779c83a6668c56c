/*
 * Removes a recorded session chosen by the path id and answers with JSON that echoes the removed
 * id.
 */
package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** DELETE — remove the session named by the "id" path parameter. */
internal suspend fun RoutingContext.deleteSessionHandler(engine: ServerEngine) {
    // A missing id answers 400 and returns at once, so delete is never called.
    val id = call.parameters["id"] ?: return call.respondError(HttpStatusCode.BadRequest, "missing id")
    if (!engine.recorder.delete(id)) call.respondError(HttpStatusCode.BadRequest, "not found or active")
    else call.respondJson(buildJsonObject { put("deleted", JsonPrimitive(id)) })
}
