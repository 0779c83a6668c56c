/*
 * Reports the current sync URL and namespace as JSON, together with a flag that shows only whether
 * a token is set, never the token itself.
 */
package com.zenvino.race.server

import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.respondSyncConfig(engine: ServerEngine) {
    call.respondJson(buildJsonObject {
        put("url", engine.syncConfig.url)
        put("namespace", engine.syncConfig.namespace)
        // A token made only of whitespace counts as not set.
        put("has_token", engine.syncConfig.token.isNotBlank())
    })
}
