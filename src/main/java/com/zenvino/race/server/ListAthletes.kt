/*
 * Fetches the athlete map from engine state and returns it as a JSON object, each value wrapped as
 * a primitive.
 */
package com.zenvino.race.server

import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Responds with the athlete-name map. */
internal suspend fun RoutingContext.listAthletes(engine: ServerEngine) {
    val athletes = engine.state.athletes()
    call.respondJson(JsonObject(athletes.mapValues { JsonPrimitive(it.value) }))
}
