package com.zenvino.race.server

import android.util.Log
import com.zenvino.race.HksiApp
import com.zenvino.race.dataplane.DumpCollector
import com.zenvino.race.dataplane.RaceState
import com.zenvino.race.dataplane.ReplayEngine
import com.zenvino.race.dataplane.SessionRecorder
import com.zenvino.race.dataplane.StateSnapshot
import com.zenvino.race.dataplane.models.RecordingInfo
import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.dataplane.models.RosterEntry
import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.dataplane.models.SyncConfig
import com.zenvino.race.dataplane.models.SyncReport
import com.zenvino.race.dataplane.models.Target
import com.zenvino.race.util.appJson
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The app's engine: owns the race state, the session recorder, replay, the dump collector, the
 * WebSocket broadcaster and the sync client, and joins them to the USB link and the routes.
 *
 * Files live under the app's files dir: sessions/ (one dir per recording), dumps/ (unbound dumps)
 * and config/ (one JSON file per setting, read back by [loadConfig]).
 *
 * Downlink command lines (one verb, the tag id, then keyword–value pairs), written to the serial
 * port by [downlink]; the tags answer each with a `cmd_ack` line
 * `{"type":"cmd_ack","id":<tag>,"cmd":<n>,"seq":<n>,"status":0,"rec":<0|1>}` (config acks carry no
 * `rec`):
 *  - `START <tag> IMU <0|1> IMUHZ <hz> ALGO <0|1> [SESSION <id>] [DURATION <s>]` — ack cmd 1
 *  - `STOP <tag>` — ack cmd 2
 *  - `ERASE <tag>` — ack cmd 3
 *  - `LINE <tag> LEFT <x>,<y> RIGHT <x>,<y>` — start line by UWB points, config ack cmd 5
 *  - `LINE <tag> ANCHORS <left>,<right>` — start line by anchor ids, config ack cmd 6
 *  - `DUMP <tag> [SESSION <id>] [FROM <off>]` — answered with dump chunks (see [DumpCollector])
 */
class ServerEngine(private val app: HksiApp, private val scope: CoroutineScope) {
    val sessionsRoot = File(app.filesDir, "sessions")
    val dumpsRoot = File(app.filesDir, "dumps")
    val configRoot = File(app.filesDir, "config").also { it.mkdirs() }

    val state = RaceState()
    val recorder = SessionRecorder(sessionsRoot)
    val broadcaster = WsBroadcaster(scope)
    internal val replay = ReplayEngine(recorder, scope) { broadcastSnapshot() }
    val dumpCollector = DumpCollector(
        dumpsRoot,
        onAdvance = { scope.launch { broadcastDumpSnapshot() } },
        onFinalize = { dir, succeeded, failed -> recorder.markDumpState(dir, succeeded, failed) },
    )
    val syncClient = SyncClient(this)

    @Volatile private var port = 0
    val serverPort: Int get() = port
    fun setServerPort(port: Int) { this.port = port }

    // Set by the USB service.
    @Volatile var usbConnected: Boolean = false
    @Volatile var usbStalled: Boolean = false
    @Volatile var usbDeviceName: String? = null
    /** Writes one command line to the open serial port; null while no port is open. */
    @Volatile var serialWriter: ((String) -> Unit)? = null

    /** Sends one downlink line; without an open port, or when the write fails, the line is lost. */
    val downlink: (String) -> Unit = { line ->
        runCatching { serialWriter?.invoke(line) }.onFailure { Log.w(TAG, "downlink '$line' failed: $it") }
    }

    @Volatile var syncConfig: SyncConfig = SyncConfig()
        private set
    private val syncRunning = AtomicBoolean(false)
    @Volatile private var syncDone = 0
    @Volatile private var syncTotal = 0
    @Volatile private var lastSyncReport: SyncReport? = null

    /** Serializes config changes with their persisting, so the files follow the latest state. */
    private val configLock = Mutex()

    // ---- config ----

    /** Reads the persisted config back from [configRoot], then sets up the automatic sync jobs. */
    suspend fun loadConfig() {
        configLock.withLock {
            restore(ATHLETES_FILE, MapSerializer(String.serializer(), String.serializer()))?.let { state.setAthletes(it) }
            restore(ROSTER_FILE, ListSerializer(RosterEntry.serializer()))?.let { state.roster = it }
            state.startLine = restore(START_LINE_FILE, StartLine.serializer())
            state.target = restore(TARGET_FILE, Target.serializer())
            restore(SYNC_FILE, SyncConfig.serializer())?.let { syncConfig = it }
        }
        runCatching { AutoSyncScheduler.initialize(app, syncConfig) }
            .onFailure { Log.w(TAG, "auto sync setup failed: $it") }
    }

    suspend fun setTarget(target: Target?) {
        configLock.withLock {
            state.target = target
            persist(TARGET_FILE, Target.serializer(), target)
        }
        broadcastSnapshot()
    }

    /** Stores the start line, pushes it to the tags and broadcasts it; null clears it. */
    suspend fun setStartLine(startLine: StartLine?) {
        configLock.withLock {
            state.startLine = startLine
            persist(START_LINE_FILE, StartLine.serializer(), startLine)
        }
        pushStartLineDownlink(startLine)
        broadcastSnapshot()
    }

    suspend fun setRoster(roster: List<RosterEntry>) {
        configLock.withLock {
            state.roster = roster
            persist(ROSTER_FILE, ListSerializer(RosterEntry.serializer()), state.roster)
        }
        broadcastSnapshot()
    }

    /** Merges names into the athletes; a null or blank name removes the entry. */
    suspend fun mergeAthletes(updates: Map<String, String?>) {
        configLock.withLock {
            state.mergeAthletes(updates)
            persist(ATHLETES_FILE, MapSerializer(String.serializer(), String.serializer()), state.athletes())
        }
        broadcastSnapshot()
    }

    // ---- snapshots ----

    /** The state snapshot JSON; while a replay is active its positions and session config are shown. */
    suspend fun currentSnapshot(): String {
        val s = state.snapshotMaps()
        val replayInfo = replay.info()
        val replaying = replayInfo.active
        return StateSnapshot.build(
            anchors = if (replaying) replay.snapshotAnchors() else s.anchors,
            tags = if (replaying) replay.snapshotTags() else s.tags,
            athletes = if (replaying) replay.sessionAthletes else s.athletes,
            startLine = if (replaying) replay.sessionStartLine else s.startLine,
            target = if (replaying) replay.sessionTarget else s.target,
            recording = recorder.status,
            replay = replayInfo,
            dump = dumpCollector.statusJson(),
            tagLog = s.tagLog,
            configLog = s.configLog,
            roster = s.roster,
        )
    }

    suspend fun broadcastSnapshot() {
        broadcaster.request(currentSnapshot())
    }

    /** Refreshes state.recording from the recorder and broadcasts, so the page's timer moves. */
    suspend fun broadcastRaceTimerFromStatus() {
        state.recording = recorder.status
        broadcastSnapshot()
    }

    // ---- serial link ----

    /** Handles one event from LineParser. */
    suspend fun onSerialEvent(event: JsonObject) {
        when (event["type"]?.jsonPrimitive?.content) {
            "tag", "anchor" -> {
                recorder.writeEvent(event)
                broadcastSnapshot()
            }
            "dump" -> dumpCollector.appendChunk(event, downlink)
            // LineParser already applied the ack to the state.
            "cmd_ack" -> broadcastSnapshot()
        }
    }

    // ---- tag commands ----

    /** Sends START to every tag and waits for their acks. */
    suspend fun logStartAll(
        durationS: Int? = null,
        recordingSessionId: Long? = null,
        imuRecord: Int,
        imuHz: Int,
        posAlgo: Int,
    ) {
        state.markTagLogPending(DumpCollector.TAG_IDS, CMD_START, now())
        sendToAllTags(CMD_START, "START", { tag ->
            buildString {
                append("START $tag IMU $imuRecord IMUHZ $imuHz ALGO $posAlgo")
                if (recordingSessionId != null) append(" SESSION $recordingSessionId")
                if (durationS != null) append(" DURATION $durationS")
            }
        }) { downlink(it) }
    }

    suspend fun logStopAll() {
        state.markTagLogPending(DumpCollector.TAG_IDS, CMD_STOP, now())
        sendToAllTags(CMD_STOP, "STOP", { tag -> "STOP $tag" }) { downlink(it) }
    }

    suspend fun logEraseAll() {
        sendToAllTags(CMD_ERASE, "ERASE", { tag -> "ERASE $tag" }) { downlink(it) }
        broadcastSnapshot()
    }

    /**
     * Waits for the tags' acks of [cmdNum], resending [line] to the tags still pending up to
     * [ACK_RESENDS] times, then broadcasts.
     */
    internal suspend fun verifyTagCmdAcks(cmd: String, cmdNum: Int, line: (Int) -> String) {
        var pending = state.tagCmdPending(cmdNum, DumpCollector.TAG_IDS)
        var resends = 0
        while (true) {
            val deadline = System.currentTimeMillis() + ACK_WAIT_MS
            while (pending.isNotEmpty() && System.currentTimeMillis() < deadline) {
                delay(ACK_POLL_MS)
                pending = state.tagCmdPending(cmdNum, pending)
            }
            if (pending.isEmpty() || resends == ACK_RESENDS) break
            resends++
            for (tag in pending) {
                sendDownlink({ downlink(it) }, line(tag))
                delay(30)
            }
        }
        if (pending.isNotEmpty()) Log.w(TAG, "$cmd: no ack from tags $pending")
        broadcastSnapshot()
    }

    /** Sends the start line to every tag as a config command; nothing is sent for null. */
    suspend fun pushStartLineDownlink(startLine: StartLine?) {
        val (cmdNum, args) = when (startLine) {
            is StartLine.Points -> CMD_LINE_POINTS to
                "LEFT ${startLine.left.take(2).joinToString(",")} RIGHT ${startLine.right.take(2).joinToString(",")}"
            is StartLine.Anchors -> CMD_LINE_ANCHORS to "ANCHORS ${startLine.left},${startLine.right}"
            null -> return
        }
        state.markConfigLogPending(DumpCollector.TAG_IDS, cmdNum, now())
        sendToAllTags(cmdNum, "LINE", { tag -> "LINE $tag $args" }) { downlink(it) }
    }

    // ---- recording ----

    /** Stops the recording and the tags' logging; null when no recording was active. */
    suspend fun stopRecordingWithTags(): JsonObject? {
        val meta = recorder.stop() ?: return null
        logStopAll()
        broadcastRaceTimerFromStatus()
        return meta
    }

    /** 1 Hz: moves the timer, and ends the recording once its post phase has run out. */
    suspend fun recordingTimerTick() {
        val st = recorder.status
        if (!st.active) return
        if (st.phase == "post" && (st.postRemainS ?: 0.0) <= 0.0) {
            stopRecordingWithTags()
        } else {
            broadcastRaceTimerFromStatus()
        }
    }

    // ---- dumps ----

    fun requestDumpAll(resume: Boolean): Boolean = dumpCollector.startAll(resume, downlink)

    fun requestDumpRetry(tag: Int): Boolean = dumpCollector.startRetry(tag, downlink)

    /** Dumps one recorded session into its dir; false for an unknown id or one without a number. */
    fun requestSessionDump(id: String, resume: Boolean): Boolean {
        val num = recorder.getSessionIdNum(id) ?: return false
        return dumpCollector.startSessionDump(File(sessionsRoot, id), num, downlink, resume)
    }

    fun dumpStatus(id: String): JsonObject = recorder.dumpStatus(id)

    /** The session's dump.csv, or null when it is absent or the id leads outside [sessionsRoot]. */
    fun sessionDumpFile(id: String): File? {
        val dir = File(sessionsRoot, id)
        if (!isUnderRoot(sessionsRoot, dir)) return null
        return File(dir, "dump.csv").takeIf { it.isFile }
    }

    /** Every 500 ms: fails a timed-out tag and moves the dump on. */
    suspend fun dumpWatchdogTick() {
        if (dumpCollector.watchdogTick(downlink) != null) broadcastSnapshot()
    }

    // ---- status ----

    fun statusJson(): JsonObject = buildJsonObject {
        put("server_port", serverPort)
        put("usb_connected", usbConnected)
        put("usb_stalled", usbStalled)
        put("usb_device_name", usbDeviceName)
        put("recording", appJson.encodeToJsonElement(RecordingInfo.serializer(), recorder.status))
        put("replay", appJson.encodeToJsonElement(ReplayInfo.serializer(), replay.info()))
        put("dump", dumpCollector.statusJson())
    }

    // ---- sync ----

    /** Stores the sync config and reschedules the automatic sync jobs. */
    suspend fun saveSyncConfig(cfg: SyncConfig) {
        configLock.withLock {
            syncConfig = cfg
            persist(SYNC_FILE, SyncConfig.serializer(), cfg)
        }
        runCatching { AutoSyncScheduler.onConfigChanged(app, cfg) }
            .onFailure { Log.w(TAG, "auto sync reschedule failed: $it") }
    }

    /** {running, progress: {done, total}, last_report: SyncReport or null} */
    val syncStatus: JsonObject
        get() = buildJsonObject {
            put("running", syncRunning.get())
            put("progress", buildJsonObject {
                put("done", syncDone)
                put("total", syncTotal)
            })
            put("last_report", lastSyncReport?.let { appJson.encodeToJsonElement(SyncReport.serializer(), it) } ?: JsonNull)
        }

    /** Starts a sync in the background; {started: false} while one is already running. */
    fun startSync(): JsonObject {
        val started = syncRunning.compareAndSet(false, true)
        if (started) {
            syncDone = 0
            syncTotal = 0
            scope.launch {
                try {
                    lastSyncReport = syncClient.syncAll { done, total -> syncDone = done; syncTotal = total }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    val ts = now()
                    lastSyncReport = SyncReport(false, ts, ts, errors = listOf("sync failed: ${e.message ?: e}"))
                } finally {
                    syncRunning.set(false)
                }
            }
        }
        return buildJsonObject { put("started", started) }
    }

    suspend fun remoteNamespaces(): JsonObject = buildJsonObject {
        put("namespaces", JsonArray(syncClient.listNamespaces().map { JsonPrimitive(it) }))
    }

    /** The remote sessions (files under sessions/<id>/) with file count, bytes and newest mtime. */
    suspend fun remoteSessions(ns: String?): JsonObject {
        val perSession = LinkedHashMap<String, Acc>()
        for (f in syncClient.listRemoteFiles(ns)) {
            val parts = f.path.split('/')
            if (parts.size < 3 || parts[0] != "sessions") continue
            val acc = perSession.getOrPut(parts[1]) { Acc() }
            acc.files++
            acc.bytes += f.size
            acc.mtime = maxOf(acc.mtime, f.mtime)
        }
        val rows = perSession.map { (id, acc) ->
            buildJsonObject {
                put("session_id", id)
                put("files", acc.files)
                put("bytes", acc.bytes)
                put("mtime", acc.mtime)
            }
        }.sortedWith(MtimeDescending())
        return buildJsonObject { put("sessions", JsonArray(rows)) }
    }

    /** Downloads every remote file of the session into its local session dir. */
    suspend fun downloadRemoteSession(id: String, ns: String?): JsonObject {
        val dir = File(sessionsRoot, id)
        require(isUnderRoot(sessionsRoot, dir)) { "invalid session id: $id" }
        val prefix = "sessions/$id/"
        val files = syncClient.listRemoteFiles(ns).filter { it.path.startsWith(prefix) }
        require(files.isNotEmpty()) { "no remote session $id" }
        var bytes = 0L
        for (f in files) {
            val dest = File(dir, f.path.removePrefix(prefix))
            require(isUnderRoot(dir, dest)) { "invalid remote path: ${f.path}" }
            syncClient.downloadFile(f.path, f.sha1, dest, ns)
            bytes += f.size
        }
        return buildJsonObject {
            put("ok", true)
            put("session_id", id)
            put("files", files.size)
            put("bytes", bytes)
        }
    }

    suspend fun deleteRemoteSession(id: String, ns: String?): JsonObject {
        syncClient.deleteRemoteSession(id, ns)
        return buildJsonObject {
            put("ok", true)
            put("deleted", id)
        }
    }

    // ---- internals ----

    private fun <T> persist(name: String, serializer: KSerializer<T>, value: T?) {
        val f = File(configRoot, name)
        runCatching {
            // A cleared setting is stored as an absent file.
            if (value == null) f.delete() else f.writeText(appJson.encodeToString(serializer, value))
        }.onFailure { Log.w(TAG, "cannot write $name: $it") }
    }

    private fun <T> restore(name: String, serializer: KSerializer<T>): T? {
        val f = File(configRoot, name)
        if (!f.isFile) return null
        return runCatching { appJson.decodeFromString(serializer, f.readText()) }
            .onFailure { Log.w(TAG, "cannot read $name: $it") }
            .getOrNull()
    }

    private fun now(): Double = System.currentTimeMillis() / 1000.0

    companion object {
        private const val TAG = "ServerEngine"

        private const val CMD_START = 1
        private const val CMD_STOP = 2
        private const val CMD_ERASE = 3
        private const val CMD_LINE_POINTS = 5
        private const val CMD_LINE_ANCHORS = 6

        /** How long one round waits for acks, and how often it looks. */
        private const val ACK_WAIT_MS = 600L
        private const val ACK_POLL_MS = 50L
        private const val ACK_RESENDS = 2

        // Files under configRoot.
        private const val ATHLETES_FILE = "athletes.json"
        private const val ROSTER_FILE = "roster.json"
        private const val START_LINE_FILE = "start_line.json"
        private const val TARGET_FILE = "target.json"
        private const val SYNC_FILE = ".sync.json"
    }
}
