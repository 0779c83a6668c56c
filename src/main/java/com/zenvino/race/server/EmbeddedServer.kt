package com.zenvino.race.server

import com.zenvino.race.dataplane.models.RosterEntry
import com.zenvino.race.util.appJson

import io.ktor.http.BadContentTypeFormatException
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.request.contentCharset
import io.ktor.server.request.receiveChannel
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import io.ktor.utils.io.core.readText
import io.ktor.utils.io.readRemaining

import kotlin.text.Charsets

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive

suspend fun RoutingContext.respondRoster(engine: ServerEngine) {
  val el = appJson.encodeToJsonElement(ListSerializer(RosterEntry.serializer()), engine.state.roster)
  call.respondJson(el)
}

// Yields null for an empty body, a literal "null" body, or text that is not valid JSON.
suspend fun ApplicationCall.receiveJsonElement(): JsonElement? {
  val charset = try {
    request.contentCharset() ?: Charsets.UTF_8
  } catch (e: BadContentTypeFormatException) {
    // A malformed Content-Type header is reported as a bad request, so it is treated as the
    // client's error rather than an unhandled server failure.
    throw BadRequestException("Illegal Content-Type format: ${request.headers[HttpHeaders.ContentType]}", e)
  }
  val channel = receiveChannel()
  // Trimming means a body of only whitespace counts as empty.
  val content = channel.readRemaining().readText(charset).trim()
  if (content.isEmpty() || content == "null") return null
  return runCatching { appJson.parseToJsonElement(content) }.getOrNull()
}

suspend fun io.ktor.server.application.ApplicationCall.receiveJsonBody(): JsonObject? {
  // A valid body that is an array or primitive also yields null, so callers cannot tell it apart
  // from a missing body.
  return receiveJsonElement() as? JsonObject
}

private suspend fun io.ktor.server.application.ApplicationCall.respondJson(
  el: JsonElement,
  status: io.ktor.http.HttpStatusCode = io.ktor.http.HttpStatusCode.OK,
) {
  respondText(el.toString(), ContentType.Application.Json, status)
}

suspend fun io.ktor.server.application.ApplicationCall.respondError(
  status: io.ktor.http.HttpStatusCode,
  msg: String,
) {
  respondText(
    buildJsonObject { put("error", JsonPrimitive(msg)) }.toString(),
    ContentType.Application.Json,
    status,
  )
}

fun JsonElement.asDoublePair(): List<Double>? {
  val arr = this as? JsonArray ?: return null
  // Only the first two elements are read: [1.5, 2, 9] gives [1.5, 2.0]. A non-numeric element
  // gives null.
  if (arr.size < 2) return null
  return runCatching { listOf(arr[0].jsonPrimitive.double, arr[1].jsonPrimitive.double) }.getOrNull()
}
