package com.zenvino.race.server

import io.ktor.server.routing.RoutingContext

/** Responds with the engine's status JSON. */
internal suspend fun RoutingContext.status(engine: ServerEngine) {
    // The body comes entirely from the engine; this handler adds no fields.
    call.respondJson(engine.statusJson())
}
