package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

/**
 * Delete a session bundle. Wraps `ServerEngine.deleteRemoteSession(id, ns?)`.
 *
 * The id comes from the `id` path parameter, the optional namespace from the
 * `ns` query parameter.
 */
suspend fun RoutingContext.deleteRemoteSessionRoute(engine: ServerEngine) {
    // A missing id is rejected with a 400 before the engine is called.
    val sessionId = call.parameters["id"]
    if (sessionId == null) {
        call.respondError(HttpStatusCode.BadRequest, "missing id")
        return
    }
    // This may be null, and it is passed through unchanged.
    val ns = call.request.queryParameters["ns"]
    try {
        val result = engine.deleteRemoteSession(sessionId, ns)
        call.respondJson(result)
    } catch (t: Throwable) {
        call.respondError(HttpStatusCode.InternalServerError, "delete failed: ${t.message}")
    }
}
