/*
 * Handles a roster POST. The body must be a JSON array that decodes as a list of roster entries.
 * Entries with blank names are dropped, the rest go to the engine, and the reply is the roster
 * read back from engine state.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.RosterEntry
import com.zenvino.race.util.appJson

import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray

internal suspend fun RoutingContext.handleRosterPost(engine: ServerEngine) {
    val body = call.receiveJsonElement()
    // A non-array body, such as a single object, is rejected before decoding is tried.
    if (body !is JsonArray) return call.respondError(HttpStatusCode.BadRequest, "expected a list")
    val entries = runCatching {
        appJson.decodeFromJsonElement(ListSerializer(RosterEntry.serializer()), body)
    }.getOrElse {
        return call.respondError(HttpStatusCode.BadRequest, "invalid roster entries")
    }
    // Blank-named entries, such as "" or "  ", are silently skipped rather than causing a 400.
    engine.setRoster(entries.filter { it.name.isNotBlank() })
    call.respondJson(appJson.encodeToJsonElement(ListSerializer(RosterEntry.serializer()), engine.state.roster))
}
