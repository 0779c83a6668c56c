/*
 * Runs an embedded Ktor CIO HTTP server inside an Android app, serving HTML pages and chart and
 * map assets, a WebSocket at /ws, and a JSON REST API backed by ServerEngine. The top-level
 * extensions are shared JSON helpers: they read request bodies as JsonElement and write JSON
 * responses and error bodies. start picks a port, tells the engine about it, and then launches the
 * server without blocking. The bindAllInterfaces flag must be set before start, because start
 * reads it only once to choose the host.
 */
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

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonPrimitive
import android.content.res.AssetManager
import android.content.Context
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * Encodes the engine's current roster with the app-wide appJson configuration and a list
 * serializer, then sends it as a JSON array with status 200.
 */
suspend fun RoutingContext.respondRoster(engine: ServerEngine) {
  val el = appJson.encodeToJsonElement(ListSerializer(RosterEntry.serializer()), engine.state.roster)
  call.respondJson(el)
}

// Yields null for an empty body, a literal "null" body, or text that is not valid JSON.
suspend fun ApplicationCall.receiveJsonElement(): JsonElement? {
  // A missing charset falls back to UTF-8, while a malformed Content-Type header is rethrown as
  // BadRequestException carrying the raw header value.
  val charset = try {
    request.contentCharset() ?: Charsets.UTF_8
  } catch (e: BadContentTypeFormatException) {
    throw BadRequestException("Illegal Content-Type format: ${request.headers[HttpHeaders.ContentType]}", e)
  }
  val channel = receiveChannel()
  // Reads the whole body into memory and trims it, so a body such as "  null\n" counts as absent.
  val content = channel.readRemaining().readText(charset).trim()
  if (content.isEmpty() || content == "null") return null
  // Parse failures are swallowed, so callers get null for both malformed and empty bodies and
  // cannot tell them apart.
  return runCatching { appJson.parseToJsonElement(content) }.getOrNull()
}

suspend fun ApplicationCall.receiveJsonBody(): JsonObject? {
  // Valid JSON that is not an object, such as an array or a number, also yields null.
  return receiveJsonElement() as? JsonObject
}

suspend fun ApplicationCall.respondJson(
  el: JsonElement,
  status: HttpStatusCode = HttpStatusCode.OK,
) {
  // Writes the compact toString form of the element, with a default status of 200.
  respondText(el.toString(), ContentType.Application.Json, status)
}

suspend fun ApplicationCall.respondError(
  status: HttpStatusCode,
  msg: String,
) {
  // Error bodies always have the shape {"error": msg}, so clients can read failures the same way
  // on every route.
  respondText(
    buildJsonObject { put("error", JsonPrimitive(msg)) }.toString(),
    ContentType.Application.Json,
    status,
  )
}

/**
 * Reads the first two array elements as doubles and ignores any others: [1.5, 2, 9] gives [1.5,
 * 2.0]. A non-array, an array shorter than two, or a non-numeric element such as ["a", 2] gives
 * null, because the exception from jsonPrimitive or double is caught by runCatching.
 */
fun JsonElement.asDoublePair(): List<Double>? {
  val arr = this as? JsonArray ?: return null
  if (arr.size < 2) return null
  return runCatching { listOf(arr[0].jsonPrimitive.double, arr[1].jsonPrimitive.double) }.getOrNull()
}

class EmbeddedServer(
    private val context: Context,
    private val engine: ServerEngine,
) {
    /**
     * Stays 0 until start assigns the chosen port; only this class can write it.
     */
    @Volatile var port: Int = 0
        private set
    /**
     * Changing this after start has no effect on a server that is already running.
     */
    @Volatile var bindAllInterfaces: Boolean = false

    // Cached page contents, loaded from assets on first request
    internal var indexHtml: String? = null
    internal var analysisHtml: String? = null

    fun start() {
        // 8080 is only the first candidate; pickFreePort may return another port.
        val chosenPort = pickFreePort(8080)
        port = chosenPort
        // The engine learns the port before the server binds to it.
        engine.setServerPort(chosenPort)

        val host = if (bindAllInterfaces) "0.0.0.0" else "127.0.0.1"

        // Because wait is false, start returns at once and the server keeps running on CIO's own
        // threads.
        embeddedServer(CIO, port = chosenPort, host = host) {
            configureServer(this, this@EmbeddedServer.engine, context.assets)
        }.start(wait = false)
    }

    private fun configureServer(
        app: Application,
        engine: ServerEngine,
        assets: AssetManager
    ) {
        app.install(WebSockets)
        app.install(StatusPages) {
            // Any exception a handler does not catch becomes a 500 response with the JSON error
            // body, using the exception message or "internal error".
            exception<Throwable> { call, cause ->
                call.respondError(
                    HttpStatusCode.InternalServerError,
                    cause.message ?: "internal error"
                )
            }
        }

        app.routing {
            get("/") {
                // The first request reads index.html from the APK assets, and later requests reuse
                // the cached string.
                val html = indexHtml
                    ?: assets.open("index.html").bufferedReader().use { it.readText() }
                indexHtml = html
                call.respondText(html, ContentType.Text.Html)
            }

            get("/analysis") { analysisHtmlHandler(this@EmbeddedServer, assets) }
            get("/echarts/{name}") { respondEchartsAsset(assets) }
            get("/leaflet/{name}") { respondLeafletAsset(assets) }

            webSocket("/ws") { serveWebSocket(engine) }

            get("/api/status") { status(engine) }

            get("/api/athletes") { listAthletes(engine) }
            post("/api/athletes") { updateAthletes(engine) }

            get("/api/roster") { respondRoster(engine) }
            post("/api/roster") { handleRosterPost(engine) }

            get("/api/start_line") { handleStartLineGet(engine) }
            post("/api/start_line") { handleStartLinePost(engine) }

            get("/api/target") { handleTargetGet(engine) }
            post("/api/target") { postTarget(engine) }

            get("/api/recording") { recordingStatus(engine) }
            post("/api/recording/start") { startSession(engine) }
            post("/api/recording/stop") { stopRecordingHandler(engine) }
            get("/api/recordings") { listSessionsHandler(engine) }

            delete("/api/recordings/{id}") { deleteSessionHandler(engine) }
            get("/api/recordings/{id}/csv") { exportCsvHandler(engine) }
            post("/api/recordings/{id}/analyze") { postAnalysis(engine) }
            get("/api/recordings/{id}/analysis") { getAnalysis(engine) }
            get("/api/recordings/{id}/ranging") { getRanging(engine) }
            // These routes build a new handler object on every request and invoke it with the
            // current routing context.
            post("/api/recordings/{id}/dump") { SessionDumpHandler(engine)(this) }
            get("/api/recordings/{id}/dump/status") { DumpStatusHandler(engine)(this) }
            get("/api/recordings/{id}/dump/file") { SessionDumpCsvHandler(engine)(this) }

            post("/api/dump") { DumpAllHandler(engine)(this) }
            post("/api/dump/retry") { handleDumpRetry(engine) }
            get("/api/dump/file") { respondMergedDump(engine) }
            get("/api/dump/{tag}/file") { respondDumpByTag(engine) }

            // 云同步
            get("/api/sync/status") { respondSyncStatus(engine) }
            post("/api/sync/start") { respondSyncStart(engine) }
            get("/api/sync/config") { respondSyncConfig(engine) }
            post("/api/sync/config") { saveSyncConfig(engine) }
            get("/api/sync/remote/namespaces") { listRemoteNamespaces(engine) }
            get("/api/sync/remote/sessions") { listRemoteSessions(engine) }
            post("/api/sync/remote/download") { downloadRemoteSessionRoute(engine) }
            delete("/api/sync/remote/sessions/{id}") { deleteRemoteSessionRoute(engine) }

            // 日志控制
            post("/api/log/start") { startAllRoute(engine) }
            post("/api/log/stop") { handleStop(engine) }
            post("/api/log/erase") { handleErase(engine) }

            get("/api/replay") { respondReplayInfo(engine) }
            post("/api/replay/start") { startReplay(engine) }
            post("/api/replay/stop") { stopReplay(engine) }
            post("/api/replay/pause") { pauseReplay(engine) }
            post("/api/replay/resume") { resumeReplay(engine) }
            post("/api/replay/seek") { replaySeek(engine) }
            post("/api/replay/seek_gun") { replaySeekGun(engine) }
            post("/api/replay/speed") { replaySpeed(engine) }
            get("/api/replay/trajectory") { replayTracks(engine) }
        }
    }

    private fun pickFreePort(preferred: Int): Int {
        // Tries 21 ports, 8080 through 8100, probing only the loopback address. The first port
        // that binds wins, and use closes the probe socket so Ktor can bind the port again.
        for (candidate in preferred..(preferred + 20)) {
            try {
                ServerSocket().use { socket ->
                    socket.bind(InetSocketAddress("127.0.0.1", candidate))
                    return candidate
                }
            } catch (_: Exception) {
                // try next
            }
        }
        // When all 21 candidates are busy, the method falls back to a free ephemeral port assigned
        // by the system.
        ServerSocket().use { socket ->
            socket.reuseAddress = true
            // Port 0 lets the system assign a free ephemeral port
            socket.bind(InetSocketAddress("127.0.0.1", 0))
            // The probe socket is closed on return, so only the port number is handed back.
            return socket.localPort
        }
    }
}
