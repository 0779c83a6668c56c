package com.zenvino.race.server

import android.content.res.AssetManager
import android.content.Context
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.statuspages.StatusPages
import io.ktor.server.response.respondText
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.ktor.server.websocket.webSocket
import java.net.InetSocketAddress
import java.net.ServerSocket

class EmbeddedServer(
    private val context: Context,
    private val engine: ServerEngine,
) {
    @Volatile var port: Int = 0
        private set
    @Volatile var bindAllInterfaces: Boolean = false

    // Cached page contents, loaded from assets on first request
    internal var indexHtml: String? = null
    internal var analysisHtml: String? = null

    fun start() {
        val chosenPort = pickFreePort(8080)
        port = chosenPort
        engine.setServerPort(chosenPort)

        val host = if (bindAllInterfaces) "0.0.0.0" else "127.0.0.1"

        embeddedServer(CIO, port = chosenPort, host = host) {
            configureServer(this, engine, context.assets)
        }.start(wait = false)
    }

    private fun configureServer(
        app: Application,
        engine: ServerEngine,
        assets: android.content.res.AssetManager
    ) {
        app.install(WebSockets)
        app.install(StatusPages) {
            exception<Throwable> { call, cause ->
                call.respondError(
                    HttpStatusCode.InternalServerError,
                    cause.message ?: "internal error"
                )
            }
        }

        app.routing {
            get("/") {
                val html = indexHtml
                    ?: assets.open("index.html").bufferedReader().use { it.readText() }
                indexHtml = html
                call.respondText(html, ContentType.Text.Html)
            }

            get("/analysis", analysisPage(this@EmbeddedServer, assets))
            get("/echarts/{name}", echartsAsset(assets))
            get("/leaflet/{name}", leafletAsset(assets))

            webSocket("/ws", handler = webSocketSession(engine))

            get("/api/status", apiStatus(engine))

            get("/api/athletes", getAthletes(engine))
            post("/api/athletes", postAthletes(engine))

            get("/api/roster", getRoster(engine))
            post("/api/roster", postRoster(engine))

            get("/api/start_line", getStartLine(engine))
            post("/api/start_line", postStartLine(engine))

            get("/api/target", getTarget(engine))
            post("/api/target", postTarget(engine))

            get("/api/recording", getRecording(engine))
            post("/api/recording/start", startRecording(engine))
            post("/api/recording/stop", stopRecording(engine))
            get("/api/recordings", getRecordings(engine))

            delete("/api/recordings/{id}", deleteRecording(engine))
            get("/api/recordings/{id}/csv", getRecordingCsv(engine))
            post("/api/recordings/{id}/analyze", analyzeRecording(engine))
            get("/api/recordings/{id}/analysis", getRecordingAnalysis(engine))
            get("/api/recordings/{id}/ranging", getRecordingRanging(engine))
            post("/api/recordings/{id}/dump", dumpRecording(engine))
            get("/api/recordings/{id}/dump/status", getRecordingDumpStatus(engine))
            get("/api/recordings/{id}/dump/file", getRecordingDumpFile(engine))

            post("/api/dump", postDump(engine))
            post("/api/dump/retry", postDumpRetry(engine))
            get("/api/dump/file", getDumpFile(engine))
            get("/api/dump/{tag}/file", getDumpTagFile(engine))

            // 云同步
            get("/api/sync/status", getSyncStatus(engine))
            post("/api/sync/start", postSyncStart(engine))
            get("/api/sync/config", getSyncConfig(engine))
            post("/api/sync/config", postSyncConfig(engine))
            get("/api/sync/remote/namespaces", getRemoteNamespaces(engine))
            get("/api/sync/remote/sessions", getRemoteSessions(engine))
            post("/api/sync/remote/download", postRemoteDownload(engine))
            delete("/api/sync/remote/sessions/{id}", deleteRemoteSession(engine))

            // 日志控制
            post("/api/log/start", postLogStart(engine))
            post("/api/log/stop", postLogStop(engine))
            post("/api/log/erase", postLogErase(engine))

            get("/api/replay", getReplay(engine))
            post("/api/replay/start", postReplayStart(engine))
            post("/api/replay/stop", postReplayStop(engine))
            post("/api/replay/pause", postReplayPause(engine))
            post("/api/replay/resume", postReplayResume(engine))
            post("/api/replay/seek", postReplaySeek(engine))
            post("/api/replay/seek_gun", postReplaySeekGun(engine))
            post("/api/replay/speed", postReplaySpeed(engine))
            get("/api/replay/trajectory", getReplayTrajectory(engine))
        }
    }

    private fun pickFreePort(preferred: Int): Int {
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
        ServerSocket().use { socket ->
            socket.reuseAddress = true
            // Port 0 lets the system assign a free ephemeral port
            socket.bind(InetSocketAddress("127.0.0.1", 0))
            return socket.localPort
        }
    }
}
