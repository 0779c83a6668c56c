/*
 * Sends the engine's current sync status object back as JSON.
 */
package com.zenvino.race.server

import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.respondSyncStatus(engine: ServerEngine) {
    call.respondJson(engine.syncStatus)
}
