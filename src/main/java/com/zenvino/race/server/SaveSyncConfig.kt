/*
 * Validates a JSON body and stores it as the new sync configuration, then broadcasts a snapshot
 * and replies with the saved state. The url is required, while token and namespace fall back to
 * the current config when they are omitted.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.SyncConfig
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

internal suspend fun RoutingContext.saveSyncConfig(engine: ServerEngine) {
    // A missing body is treated as an empty object
    val body: JsonObject = call.receiveJsonBody() ?: buildJsonObject { }
    // A missing url ends the request with 400 before anything is saved.
    val url = body["url"]?.jsonPrimitive?.content
        ?: run { call.respondError(HttpStatusCode.BadRequest, "url required"); return }
    // Omitting token keeps the stored one, so only url can change without resending the secret.
    val token = body["token"]?.jsonPrimitive?.content ?: engine.syncConfig.token
    val ns = body["namespace"]?.jsonPrimitive?.content ?: engine.syncConfig.namespace
    // A null result means the namespace is rejected, and the request ends with 400 before the
    // save.
    if (SyncConfig.validNamespace(ns) == null) {
        call.respondError(HttpStatusCode.BadRequest, "namespace must match ^[a-z0-9][a-z0-9_-]{0,31}$")
        return
    }
    // The stored namespace is trimmed and lowercased, so " Team1 " is saved as "team1".
    engine.saveSyncConfig(SyncConfig(url = url, token = token, namespace = ns.trim().lowercase()))
    // Runs only after the save has completed.
    engine.broadcastSnapshot()
    call.respondJson(buildJsonObject {
        put("ok", true)
        put("has_token", token.isNotBlank())
        put("namespace", engine.syncConfig.namespace)
    })
}
