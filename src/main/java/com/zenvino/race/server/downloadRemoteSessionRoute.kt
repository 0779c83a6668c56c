package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Pulls a remote session through `ServerEngine.downloadRemoteSession(id, ns)`
 * and responds with its result.
 * Body: {"session_id": "<id>"}  OR  {"session_id": "<id>", "namespace": "..."}
 *
 * Without a "namespace" in the body, the `ns` query parameter is used.
 */
suspend fun RoutingContext.downloadRemoteSessionRoute(engine: ServerEngine) {
    // A missing body becomes an empty object, so the request falls through to the session_id check
    // and gets a 400.
    val sessionKey = call.receiveJsonBody() ?: buildJsonObject {}
    val sessionId = sessionKey["session_id"]?.jsonPrimitive?.contentOrNull
    if (sessionId == null) {
        call.respondError(HttpStatusCode.BadRequest, "session_id required")
        return
    }
    // A namespace in the body takes precedence over the ns query parameter. If both are absent,
    // null is passed on.
    val ns = sessionKey["namespace"]?.jsonPrimitive?.contentOrNull
        ?: call.request.queryParameters["ns"]
    // Any Throwable from the engine becomes a 500 that carries its message.
    try {
        val result = engine.downloadRemoteSession(sessionId, ns)
        call.respondJson(result)
    } catch (t: Throwable) {
        call.respondError(HttpStatusCode.InternalServerError, "download failed: ${t.message}")
    }
}
