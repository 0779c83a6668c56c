/*
 * Validates a start-line POST and stores it in the engine. A null body clears the line. Otherwise
 * the "type" field picks either two integer anchor ids or two UWB coordinate pairs. Any missing or
 * malformed field gets a 400 before the engine is changed, and on success the stored value is
 * echoed back.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.util.appJson

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

internal suspend fun RoutingContext.handleStartLinePost(engine: ServerEngine) {
    val body = call.receiveJsonBody()
    // When receiveJsonBody yields null, the line is cleared and null is echoed, so the client sees
    // the same shape as a GET.
    if (body == null) {
        engine.setStartLine(null)
        return call.respondText("null", ContentType.Application.Json)
    }
    // A missing "type" gives null here and falls to the else branch.
    val cleaned = when (body["type"]?.jsonPrimitive?.content) {
        "anchors" -> {
            // intOrNull returns null for values like 2.5 or "x", so both anchors must be whole
            // numbers.
            val l = body["left"]?.jsonPrimitive?.intOrNull
                ?: return call.respondError(HttpStatusCode.BadRequest, "anchors mode needs integer left, right")
            val r = body["right"]?.jsonPrimitive?.intOrNull
                ?: return call.respondError(HttpStatusCode.BadRequest, "anchors mode needs integer left, right")
            StartLine.Anchors(l, r)
        }

        "points_uwb" -> {
            val l = body["left"]?.asDoublePair() ?: return call.respondError(
                HttpStatusCode.BadRequest,
                "points_uwb needs left=[x,y], right=[x,y]",
            )
            val r = body["right"]?.asDoublePair() ?: return call.respondError(
                HttpStatusCode.BadRequest,
                "points_uwb needs left=[x,y], right=[x,y]",
            )
            StartLine.Points(l, r)
        }

        else -> return call.respondError(HttpStatusCode.BadRequest, "type must be 'anchors' or 'points_uwb'")
    }
    engine.setStartLine(cleaned)
    call.respondJson(appJson.encodeToJsonElement(StartLine.serializer(), cleaned))
}
