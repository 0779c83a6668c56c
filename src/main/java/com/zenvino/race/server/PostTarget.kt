/*
 * Sets or clears the engine's target from a POST body. A null parsed body clears it. A body whose
 * type is "anchor" or "point_uwb" becomes a Target. Any malformed field gets a 400 reply before
 * the engine is touched.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.Target
import com.zenvino.race.util.appJson

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/** POST handler: anchor/point setpoint (or clear). */
internal suspend fun RoutingContext.postTarget(engine: ServerEngine) {
    val body = call.receiveJsonBody()
    if (body == null) {  // clear
        engine.setTarget(null)
        // Replies with the literal JSON null so the client sees the cleared state.
        call.respondText("null", ContentType.Application.Json)
        return
    }
    val type = body["type"]?.jsonPrimitive?.content
    val target = when (type) {
        "anchor" -> {
            // intOrNull yields null for values like 3.5 or "abc", so the elvis return sends 400
            // for them.
            val id = body["id"]?.jsonPrimitive?.intOrNull
                ?: return call.respondError(HttpStatusCode.BadRequest, "anchor mode needs integer id")
            Target.Anchor(id)
        }
        "point_uwb" -> {
            val x = body["x"]?.jsonPrimitive?.doubleOrNull
                ?: return call.respondError(HttpStatusCode.BadRequest, "point_uwb needs numeric x, y")
            val y = body["y"]?.jsonPrimitive?.doubleOrNull
                ?: return call.respondError(HttpStatusCode.BadRequest, "point_uwb needs numeric x, y")
            Target.Point(x, y)
        }
        else -> return call.respondError(HttpStatusCode.BadRequest, "type must be 'anchor' or 'point_uwb'")
    }
    // Validation has finished by here, so a rejected request leaves the previous target unchanged.
    engine.setTarget(target)
    // Echoes the stored target, serialized with the shared appJson settings.
    call.respondJson(appJson.encodeToJsonElement(Target.serializer(), target))
}
