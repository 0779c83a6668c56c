/*
 * Starts sync on the engine and returns whatever it reports as JSON.
 */
package com.zenvino.race.server

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondSyncStart(engine: ServerEngine) {
    call.respondJson(engine.startSync())
}
