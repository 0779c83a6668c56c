/*
 * Returns the engine's dump status for the session named by the id path parameter as JSON, or 400
 * when the id is absent.
 */
package com.zenvino.race.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

// Dump progress for the session.
internal class DumpStatusHandler(private val engine: ServerEngine) {
    suspend operator fun invoke(context: RoutingContext) {
        val id = context.call.parameters["id"] ?: return context.call.respondError(HttpStatusCode.BadRequest, "missing id")
        context.call.respondJson(engine.dumpStatus(id))
    }
}
