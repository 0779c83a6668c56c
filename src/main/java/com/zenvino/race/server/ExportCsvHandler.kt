/*
 * Exports one recorded session, chosen by the path id, as CSV, passing the state's athlete list to
 * the exporter, and sends it as an attachment named after the id.
 */
package com.zenvino.race.server

import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respond
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext

/** GET — export the session named by the "id" path parameter as a CSV attachment. */
internal suspend fun RoutingContext.exportCsvHandler(engine: ServerEngine) {
    val id = call.parameters["id"]
    if (id == null) { call.respond(HttpStatusCode.NotFound); return }
    val csv = CsvExporter.export(engine.recorder, id, engine.state.athletes())
    // A null CSV answers the same bare 404 as a missing id.
    if (csv == null) {
        call.respond(HttpStatusCode.NotFound)
    } else {
        call.response.headers.append(HttpHeaders.ContentDisposition, "attachment; filename=\"$id.csv\"")
        call.respondText(csv, ContentType.Text.CSV)
    }
}
