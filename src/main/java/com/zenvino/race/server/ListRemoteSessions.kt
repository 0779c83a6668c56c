/*
 * Lists remote sessions as JSON, optionally filtered by the ns query parameter; any failure
 * becomes a 500 error that carries the exception message.
 */
package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.listRemoteSessions(engine: ServerEngine) {
    // Null when the query has no ns, and is passed to the engine unchanged.
    val ns = call.request.queryParameters["ns"]
    try {
        call.respondJson(engine.remoteSessions(ns))
    } catch (e: Throwable) {
        call.respondError(HttpStatusCode.InternalServerError, "list failed: ${e.message}")
    }
}
