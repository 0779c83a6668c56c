package com.zenvino.race.server

import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive

/**
 * Merges the posted name map into the athletes (a JSON null value maps to null) via [ServerEngine],
 * then responds with the updated athlete-name map.
 */
internal suspend fun RoutingContext.updateAthletes(engine: ServerEngine) {
    // A null body counts as an empty update.
    val body = call.receiveJsonBody() ?: JsonObject(emptyMap())
    // A nested object or array as a value makes jsonPrimitive throw.
    val updates: Map<String, String?> = body.mapValues { (_, value) ->
        if (value is JsonNull) null else value.jsonPrimitive.content
    }
    engine.mergeAthletes(updates)
    // Re-read after merging so the response shows the merged names.
    val athletes = engine.state.athletes()
    call.respondJson(JsonObject(athletes.mapValues { JsonPrimitive(it.value) }))
}
