/*
 * Returns the engine's current target as JSON, or the literal JSON null when no target is set.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.Target
import com.zenvino.race.util.appJson

import io.ktor.http.ContentType
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

internal suspend fun RoutingContext.handleTargetGet(engine: ServerEngine) {
    val tg = engine.state.target
    // Null goes out as raw text because Target.serializer() encodes only non-null values.
    if (tg == null) call.respondText("null", ContentType.Application.Json)
    else call.respondJson(appJson.encodeToJsonElement(Target.serializer(), tg))
}
