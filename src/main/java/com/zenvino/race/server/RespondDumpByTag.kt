package com.zenvino.race.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Returns one tag's single-tag dump CSV as an attachment. 404 if the tag
 * parameter isn't an integer or the tag has no recorded file.
 */
suspend fun RoutingContext.respondDumpByTag(engine: ServerEngine) {
    // A non-integer tag gives 404 here, not the 400 the retry handler uses.
    val tag = call.parameters["tag"]?.toIntOrNull()
    if (tag == null) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    // fileFor is not nullable, so absence is checked with exists().
    val file = engine.dumpCollector.fileFor(tag)
    if (!file.exists()) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    // The name comes from the tag, not the file, e.g. tag 3 → "tag3_dump.csv".
    call.response.headers.append(
        HttpHeaders.ContentDisposition,
        "attachment; filename=\"tag${tag}_dump.csv\"",
    )
    call.respondText(file.readText(), ContentType.Text.CSV)
}
