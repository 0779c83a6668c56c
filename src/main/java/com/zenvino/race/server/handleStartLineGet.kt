/*
 * Returns the engine's current start line as JSON, or the literal JSON null when none is set.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.util.appJson

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleStartLineGet(engine: ServerEngine) {
    val sl = engine.state.startLine
    // The null case is written as raw text because the non-nullable StartLine serializer cannot
    // encode null.
    if (sl == null) call.respondText("null", ContentType.Application.Json)
    else call.respondJson(appJson.encodeToJsonElement(StartLine.serializer(), sl))
}
