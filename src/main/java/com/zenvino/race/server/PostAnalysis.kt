package com.zenvino.race.server

import com.zenvino.race.dataplane.Analysis
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondText
import io.ktor.server.routing.RoutingContext
import java.io.File
import java.io.FileNotFoundException
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/**
 * Build the analysis for a session.
 *
 * Body: { "source": "dump" | "events" | "post", "force": true? }
 *   - dump, post → need the session's dump.csv, 409 otherwise.
 *   - no source  → accepted and passed on as null.
 *
 * Unless force is true, an existing analysis.json is returned unchanged.
 * A FileNotFoundException from the build comes back as 409, any other
 * build error as 500.
 */
suspend fun RoutingContext.postAnalysis(engine: ServerEngine) {
    val id = call.parameters["id"] ?: return call.respondError(HttpStatusCode.BadRequest, "missing id")
    // Canonical paths resolve ".." and links, so an id that escapes the recorder root, or names
    // the root itself, gets 404 like an unknown session.
    if (!isUnderRoot(File(engine.recorder.root, "."), File(engine.recorder.root, id)) ||
        !File(engine.recorder.root, id).exists()) {
        return call.respondError(HttpStatusCode.NotFound, "session not found")
    }
    // A missing or unreadable body counts as {}, leaving source null and force false.
    val body = call.receiveJsonBody() ?: buildJsonObject {}
    val source = (body["source"] as? JsonPrimitive)?.content
    // only the three known sources are accepted
    if (source != null && source !in setOf("dump", "events", "post")) {
        return call.respondError(HttpStatusCode.BadRequest, "source must be dump, events or post")
    }
    // Only "true", in any case, turns force on; any other value leaves it false.
    val force = (body["force"] as? JsonPrimitive)?.content?.toBoolean() ?: false
    val hasDump = File(File(engine.recorder.root, id), "dump.csv").exists()
    if (source == "dump" && !hasDump) {
        return call.respondError(HttpStatusCode.Conflict, "no dump.csv for this session")
    }
    if (source == "post" && !hasDump) {
        return call.respondError(HttpStatusCode.Conflict, "no dump.csv for this session")
    }
    val outPath = File(File(engine.recorder.root, id), "analysis.json")
    if (!force && outPath.exists()) {
        // If the cached file cannot be read, the analysis is rebuilt instead of failing.
        val cached = runCatching { outPath.readText() }.getOrNull()
        if (cached != null) {
            call.respondText(cached, ContentType.Application.Json)
            return
        }
    }
    try {
        val json = Analysis.build(engine.recorder, id, source)
        call.respondText(json, ContentType.Application.Json)
    } catch (e: FileNotFoundException) {
        call.respondError(HttpStatusCode.Conflict, e.message ?: "not found")
    } catch (t: Throwable) {
        call.respondError(HttpStatusCode.InternalServerError, "build failed: ${t.message}")
    }
}

/**
 * Any error while resolving paths counts as outside the root. The root itself is rejected, so an
 * empty or "." id never matches.
 */
internal fun isUnderRoot(root: File, dir: File): Boolean = runCatching {
    val base = root.canonicalFile.toPath()
    val target = dir.canonicalFile.toPath()
    target != base && target.startsWith(base)
}.getOrDefault(false)
