/*
 * Serves two per-session reads: one returns a stored analysis.json as is, the other builds ranging
 * JSON from the session's dump.csv on each request. Both take the id from the path and reject any
 * id whose directory does not resolve strictly inside the recorder root before touching files.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.Ranging
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.io.File

/** Read the cached analysis.json (404 if it was never built). */
suspend fun RoutingContext.getAnalysis(engine: ServerEngine) {
    val id = call.parameters["id"] ?: return call.respondError(
        HttpStatusCode.BadRequest, "missing id",
    )
    // Canonical paths are compared and the root itself is refused, so ids such as "." or "../x"
    // get 404.
    if (!isUnderRoot(File(engine.recorder.root, "."), File(engine.recorder.root, id))) {
        return call.respondError(HttpStatusCode.NotFound, "session not found")
    }
    val f = File(engine.recorder.root, "$id/analysis.json")
    if (!f.exists()) return call.respondError(
        HttpStatusCode.NotFound, "analysis not built",
    )
    call.respondText(f.readText(), ContentType.Application.Json)
}

/**
 * Build the ranging output for a session from its `dump.csv`.
 *
 * 404 if the session is unknown, 409 if it has no dump.csv, 500 if the
 * build fails.
 */
suspend fun RoutingContext.getRanging(engine: ServerEngine) {
    val id = call.parameters["id"] ?: return call.respondError(
        HttpStatusCode.BadRequest, "missing id",
    )
    val sessionDir = File(engine.recorder.root, id)
    // Unlike getAnalysis, the session directory must also exist here.
    if (!isUnderRoot(File(engine.recorder.root, "."), sessionDir) || !sessionDir.exists()) {
        return call.respondError(HttpStatusCode.NotFound, "session not found")
    }
    if (!File(sessionDir, "dump.csv").exists()) {
        return call.respondError(
            HttpStatusCode.Conflict,
            "no dump.csv for this session — run Dump All first",
        )
    }
    try {
        // Runs only once dump.csv exists; any Throwable it raises becomes a 500 carrying its
        // message.
        val json = Ranging.build(engine.recorder, id)
        call.respondText(json, ContentType.Application.Json)
    } catch (t: Throwable) {
        call.respondError(HttpStatusCode.InternalServerError,
                     "build failed: ${t.message}")
    }
}

