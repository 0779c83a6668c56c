package com.zenvino.race.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/**
 * Returns the merged multi-tag dump CSV as an attachment download.
 * 404 if there is no merged file.
 */
suspend fun RoutingContext.respondMergedDump(engine: ServerEngine) {
    val file = engine.dumpCollector.mergedFile()
    // The file can be absent even when a path is returned, so both cases give 404.
    if (file == null || !file.exists()) {
        call.respond(HttpStatusCode.NotFound)
        return
    }
    // Set before respondText, since headers can't be added once the body is sent.
    call.response.headers.append(
        HttpHeaders.ContentDisposition,
        "attachment; filename=\"${file.name}\"",
    )
    call.respondText(file.readText(), ContentType.Text.CSV)
}
