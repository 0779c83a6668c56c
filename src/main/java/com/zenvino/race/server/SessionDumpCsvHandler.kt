/*
 * Sends the session's dump file as a CSV attachment, answering 400 without an id and 404 when the
 * engine has no file for it.
 */
package com.zenvino.race.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

// Serves the session's dump CSV as a file download.
internal class SessionDumpCsvHandler(private val engine: ServerEngine) {
    suspend operator fun invoke(context: RoutingContext) {
        val id = context.call.parameters["id"] ?: return context.call.respondError(HttpStatusCode.BadRequest, "missing id")
        val f = engine.sessionDumpFile(id)
        if (f == null) {
            context.call.respond(HttpStatusCode.NotFound)
            return
        }
        // The header is appended before respondText because responding sends the headers; the
        // download name is built directly from the id parameter.
        context.call.response.headers.append(
            HttpHeaders.ContentDisposition,
            "attachment; filename=\"${id}_dump.csv\"",
        )
        context.call.respondText(f.readText(), ContentType.Text.CSV)
    }
}
