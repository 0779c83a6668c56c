/*
 * Responds with the engine's remote namespace list as JSON, and turns any thrown error into a 500
 * response that carries the error message.
 */
package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listRemoteNamespaces(engine: ServerEngine) {
    try {
        call.respondJson(engine.remoteNamespaces())
    } catch (e: Throwable) {
        call.respondError(HttpStatusCode.InternalServerError, "list failed: ${e.message}")
    }
}
