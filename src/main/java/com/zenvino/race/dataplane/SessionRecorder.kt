/*
 * Records a race session as newline-delimited JSON in its own directory under root, and reads
 * those directories back for listing, dump status, event download and deletion. start opens an
 * append writer on events.jsonl and keeps the session settings in fields; writeEvent appends one
 * line per event and tallies counts and tag ids; stop closes the writer, writes meta.json from
 * those fields and clears them. The lock guards that shared recording state, while the lookups by
 * id read files on disk. markDumpState and dumpStatus write and read dump fields merged into
 * meta.json after recording ends.
 */
package com.zenvino.race.dataplane

import android.util.Log
import com.zenvino.race.dataplane.models.RecordingInfo
import com.zenvino.race.util.appJson
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/** JSON number for the value, or JsonNull when it is absent. */
internal fun Double?.toJs(): JsonElement = if (this == null) JsonNull else JsonPrimitive(this)

/**
 * Records session events to NDJSON files.
 * Each session is stored as a directory with meta.json and events.jsonl.
 *
 * All mutable state accesses are guarded by [lock].
 */
class SessionRecorder(val root: File) {
    // Taken by start, stop, writeEvent, status, getSessionDir, getActiveSessionIdNum and delete;
    // the other readers touch only files and never take it.
    private val lock = Any()
    private var sessionId: String? = null
    // Low 32 bits of the whole start seconds, e.g. a start of 1700000000.7 gives 1700000000.
    private var sessionIdNum: Long? = null
    private var activeDir: File? = null
    private var startTs: Double? = null
    private var count: Long = 0
    // A set, so a tag seen in many events is listed once in meta.json.
    private val tagIds: MutableSet<Int> = mutableSetOf()
    // Non-null exactly while recording; start, stop, writeEvent and status use it as the active
    // flag.
    private var writer: BufferedWriter? = null
    private var windSpeed: Double? = null
    private var windDirection: Double? = null
    private var countdownS: Double? = null
    private var postRecordS: Double? = null
    private var gunTs: Double? = null
    // Normalised by start to 0 or 1.
    private var imuRecord: Int = 0
    private var imuHz: Int = 0

    // Makes sure root exists before nextSessionId lists it and before session directories are made
    // beneath it.
    init {
        root.mkdirs()
    }

    // Finds the largest numeric suffix among entries named with today's prefix and adds one, e.g.
    // race1 and race3 present gives race4; suffixes that are not plain integers are ignored. The
    // date uses the device's default time zone, unlike the UTC timestamps in meta.json.
    private fun nextSessionId(): String {
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        val prefix = "S$today-race"
        var maxN = 0
        root.listFiles()?.forEach { child ->
            if (child.name.startsWith(prefix)) {
                child.name.removePrefix(prefix).toIntOrNull()?.let {
                    if (it > maxN) maxN = it
                }
            }
        }
        return "$prefix${maxN + 1}"
    }

    /** Directory for a session id under [root], or null when the id resolves outside it. */
    private fun resolveSessionDir(id: String): File? {
        val base = root.canonicalFile
        val target = File(root, id).canonicalFile
        return if (target != base && target.toPath().startsWith(base.toPath())) File(root, id) else null
    }

    fun start(
        requestedId: String? = null,
        windSpeed: Double? = null,
        windDirection: Double? = null,
        countdownS: Double? = null,
        postRecordS: Double? = null,
        imuRecord: Int = 0,
        imuHz: Int = 0,
        clock: () -> Double = { System.currentTimeMillis() / 1000.0 },
    ): String = synchronized(lock) {
        // Already recording: the current id is returned and every argument of this call is
        // ignored.
        if (writer != null) return@synchronized sessionId!!
        val sid = requestedId ?: nextSessionId()
        // An id that escapes root throws IllegalArgumentException before any state changes.
        val dir = requireNotNull(resolveSessionDir(sid)) { "Invalid session id: $sid" }
            .also { it.mkdirs() }
        // Append mode means reusing an existing id continues that session's events.jsonl rather
        // than truncating it.
        writer = BufferedWriter(
            OutputStreamWriter(FileOutputStream(File(dir, "events.jsonl"), true), Charsets.UTF_8),
        )
        sessionId = sid
        activeDir = dir
        val now = clock()
        startTs = now
        sessionIdNum = now.toLong() and 0xFFFFFFFFL
        count = 0
        tagIds.clear()
        this.windSpeed = windSpeed
        this.windDirection = windDirection
        // Absent countdown and post-record times become 0.0, so meta.json stores 0.0 for them,
        // never null.
        this.countdownS = countdownS ?: 0.0
        this.postRecordS = postRecordS ?: 0.0
        // Start time plus countdown, e.g. now 1000.0 with a 10 s countdown gives 1010.0.
        this.gunTs = now + (this.countdownS ?: 0.0)
        this.imuRecord = if (imuRecord == 0) 0 else 1
        this.imuHz = imuHz
        sid
    }

    /** Directory of the active session, or null when not recording. */
    fun getSessionDir(): File? = synchronized(lock) { activeDir }

    /** Integer session id of the active session, or null when not recording. */
    fun getActiveSessionIdNum(): Long? = synchronized(lock) { sessionIdNum }

    /** Read the integer session id for a session dir on disk. */
    fun getSessionIdNum(id: String): Long? {
        val dir = resolveSessionDir(id) ?: return null
        val metaFile = File(dir, "meta.json")
        if (!metaFile.exists()) return null
        return try {
            val meta = appJson.parseToJsonElement(metaFile.readText()).jsonObject
            meta["session_id_num"]?.jsonPrimitive?.longOrNull
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Record the final dump state on a session's meta.json:
     * dump_complete (true iff no tag failed) plus which tags
     * succeeded and which failed.
     */
    fun markDumpState(sessionDir: File, succeeded: List<Int>, failed: List<Int>) {
        val metaFile = File(sessionDir, "meta.json")
        val meta: JsonObject = if (metaFile.exists()) {
            try {
                appJson.parseToJsonElement(metaFile.readText()).jsonObject
            } catch (_: Throwable) { null } ?: buildJsonObject { }
        } else {
            buildJsonObject { }
        }
        val updated = buildJsonObject {
            meta.forEach { (k, v) -> put(k, v) }
            put("dump_complete", JsonPrimitive(failed.isEmpty()))
            put("dumped_tags", buildJsonArray {
                succeeded.sorted().forEach { add(JsonPrimitive(it)) }
            })
            put("dump_failed_tags", buildJsonArray {
                failed.sorted().forEach { add(JsonPrimitive(it)) }
            })
        }
        try {
            metaFile.writeText(appJson.encodeToString(JsonObject.serializer(), updated))
        } catch (e: Throwable) {
            Log.w("SessionRecorder", "Failed to update meta.json: $e")
        }
    }

    /**
     * Per-tag dump presence for a session, read from the dump marker
     * markDumpState wrote to its meta.json (dump_complete/dumped_tags/
     * dump_failed_tags) plus whether dump.csv exists. `expected` is the
     * tag set a complete dump must cover (DumpCollector.TAG_IDS).
     */
    fun dumpStatus(id: String): JsonObject {
        val dir = resolveSessionDir(id)
        val metaFile = dir?.let { File(it, "meta.json") }
        var dumpComplete: JsonElement = JsonNull
        var dumpedTags: JsonElement = buildJsonArray { }
        var failedTags: JsonElement = buildJsonArray { }
        if (metaFile != null && metaFile.exists()) {
            try {
                val m = appJson.parseToJsonElement(metaFile.readText()).jsonObject
                dumpComplete = m["dump_complete"] ?: JsonNull
                dumpedTags = m["dumped_tags"] ?: buildJsonArray { }
                failedTags = m["dump_failed_tags"] ?: buildJsonArray { }
            } catch (_: Throwable) {}
        }
        return buildJsonObject {
            put("session_id", JsonPrimitive(id))
            put("has_dump", JsonPrimitive(dir != null && File(dir, "dump.csv").exists()))
            put("dump_complete", dumpComplete)
            put("dumped_tags", dumpedTags)
            put("dump_failed_tags", failedTags)
            put("expected", buildJsonArray {
                DumpCollector.TAG_IDS.forEach { add(JsonPrimitive(it)) }
            })
        }
    }

    /** Writes target/start_line/athletes/roster to config.json of the active session. */
    fun writeSessionConfig(
        targetJson: JsonElement,
        startLineJson: JsonElement,
        athletesJson: JsonObject,
        rosterJson: JsonElement = buildJsonArray { },
    ) {
        val dir = getSessionDir() ?: return
        val cfg = buildJsonObject {
            put("target", targetJson)
            put("start_line", startLineJson)
            put("athletes", athletesJson)
            put("roster", rosterJson)
        }
        try {
            File(dir, "config.json")
                .writeText(appJson.encodeToString(JsonObject.serializer(), cfg))
        } catch (e: Throwable) {
            Log.w("SessionRecorder", "Failed to write config.json: $e")
        }
    }

    // Returns null when nothing is recording. The writer is closed first so events.jsonl is
    // complete before meta.json describes it.
    fun stop(clock: () -> Double = { System.currentTimeMillis() / 1000.0 }): JsonObject? = synchronized(lock) {
        val w = writer ?: return@synchronized null
        w.flush()
        w.close()
        writer = null

        val now = clock()
        // Falls back to now, giving a zero duration.
        val sTs = startTs ?: now
        val sIdNum = sessionIdNum
        val sDir = activeDir
        val meta = buildJsonObject {
            put("session_id", sessionId)
            if (sIdNum != null) put("session_id_num", sIdNum)
            put("start_ts", sTs.toJs())
            put("end_ts", now.toJs())
            put("start_iso", iso(sTs, millis = false))
            put("end_iso", iso(now, millis = false))
            // Rounded to one decimal, e.g. 12.34 s becomes 12.3.
            put("duration_s", round1(now - sTs))
            put("event_count", count)
            put("tag_ids", buildJsonArray { for (id in tagIds.sorted()) add(id) })
            put("wind_speed", windSpeed.toJs())
            put("wind_direction", windDirection.toJs())
            put("countdown_s", countdownS.toJs())
            put("post_record_s", postRecordS.toJs())
            put("gun_ts", gunTs.toJs())
            put("imu_record", imuRecord)
            put("imu_hz", imuHz)
            put("has_config", sDir != null && File(sDir, "config.json").exists())
        }
        if (sDir != null) {
            File(sDir, "meta.json")
                .writeText(appJson.encodeToString(JsonObject.serializer(), meta))
        }

        // Cleared so status reports idle and the next start begins from empty counters and tag
        // set.
        sessionId = null
        activeDir = null
        startTs = null
        sessionIdNum = null
        count = 0
        tagIds.clear()
        windSpeed = null
        windDirection = null
        countdownS = null
        postRecordS = null
        gunTs = null
        imuRecord = 0
        imuHz = 0
        meta
    }

    // Events arriving while not recording are dropped silently. Each line is flushed at once, so
    // events.jsonl on disk stays current for getEventsFile. count includes every event, not only
    // tags; a "type" or tag "id" that is not a JSON primitive makes jsonPrimitive throw.
    fun writeEvent(event: JsonObject) {
        synchronized(lock) {
            val w = writer ?: return
            w.write(appJson.encodeToString(JsonObject.serializer(), event))
            w.write("\n")
            w.flush()
            count++
            val type = event["type"]?.jsonPrimitive?.content
            if (type == "tag") {
                event["id"]?.jsonPrimitive?.intOrNull?.let { tagIds.add(it) }
            }
        }
    }

    // Uses the wall clock, not an injected one. Example: gun at 1010.0, post-record 30 s, now
    // 1020.0 gives phase "post" with 20 s remaining; before 1010.0 the phase is "countdown" and
    // the full post time is reported.
    val status: RecordingInfo
        get() = synchronized(lock) {
            val now = System.currentTimeMillis() / 1000.0
            val active = writer != null
            val g = gunTs
            var phase = "idle"
            var countdownRemainS: Double? = null
            var postRemainS: Double? = null
            if (active && g != null) {
                if (now < g) {
                    phase = "countdown"
                    countdownRemainS = maxOf(0.0, g - now)
                    postRemainS = postRecordS ?: 0.0
                } else {
                    phase = "post"
                    countdownRemainS = 0.0
                    postRemainS = maxOf(0.0, g + (postRecordS ?: 0.0) - now)
                }
            }
            RecordingInfo(
                active = active, sessionId = sessionId, eventCount = count,
                startTs = startTs,
                windSpeed = windSpeed, windDirection = windDirection,
                countdownS = countdownS, postRecordS = postRecordS, gunTs = gunTs,
                phase = phase, countdownRemainS = countdownRemainS, postRemainS = postRemainS,
                imuRecord = imuRecord, imuHz = imuHz,
            )
        }

    // Plain files are skipped, and so is any directory whose meta.json cannot be parsed; a
    // directory without meta.json, including one still being recorded, is reported as incomplete
    // under its directory name.
    fun listSessions(): List<JsonObject> {
        val entries = mutableListOf<JsonObject>()
        if (!root.exists()) return entries
        // Newest first by name, numbers compared by value: "race10" sorts ahead of "race9".
        root.listFiles()?.sortedByDescending { f -> f.name.replace(Regex("\\d+")) { it.value.padStart(20, '0') } }?.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            val metaFile = File(dir, "meta.json")
            val eventsFile = File(dir, "events.jsonl")
            val base: JsonObject = if (metaFile.exists()) {
                val meta = try {
                    appJson.parseToJsonElement(metaFile.readText()).jsonObject
                } catch (_: Throwable) { null }
                if (meta == null) return@forEach
                buildJsonObject {
                    meta.forEach { (k, v) -> put(k, v) }
                    if (!meta.containsKey("wind_speed")) put("wind_speed", JsonNull)
                    if (!meta.containsKey("wind_direction")) put("wind_direction", JsonNull)
                }
            } else {
                buildJsonObject {
                    put("session_id", dir.name)
                    put("start_ts", JsonNull)
                    put("end_ts", JsonNull)
                    put("duration_s", JsonNull)
                    put("event_count", JsonNull)
                    put("tag_ids", buildJsonArray { })
                    put("incomplete", JsonPrimitive(true))
                    put("wind_speed", JsonNull)
                    put("wind_direction", JsonNull)
                }
            }
            val info = buildJsonObject {
                base.forEach { (k, v) -> put(k, v) }
                // File presence and dump defaults are added for every entry so callers see the
                // same keys whether or not markDumpState ran.
                put("has_events", JsonPrimitive(eventsFile.exists()))
                put("has_dump", JsonPrimitive(File(dir, "dump.csv").exists()))
                if (!base.containsKey("dump_complete")) put("dump_complete", JsonNull)
                if (!base.containsKey("dumped_tags")) put("dumped_tags", buildJsonArray { })
                if (!base.containsKey("dump_failed_tags")) put("dump_failed_tags", buildJsonArray { })
            }
            entries.add(info)
        }
        return entries
    }

    // Null for an invalid id or when no events have been recorded under it.
    fun getEventsFile(id: String): File? {
        val dir = resolveSessionDir(id) ?: return null
        val f = File(dir, "events.jsonl")
        return if (f.exists()) f else null
    }

    // Only files directly inside the directory are removed; if any child remains, dir.delete fails
    // and false is returned.
    fun delete(id: String): Boolean {
        val dir = resolveSessionDir(id) ?: return false
        if (!dir.exists() || !dir.isDirectory) return false
        synchronized(lock) {
            // The active session is never deleted, however its id is spelled.
            if (activeDir?.canonicalFile == dir.canonicalFile) return false
            dir.listFiles()?.forEach { it.delete() }
            return dir.delete()
        }
    }

    // Formats in UTC, so the zone suffix is "Z", e.g. 0.0 gives 1970-01-01T00:00:00Z; fractional
    // seconds are dropped when millis is false.
    private fun iso(ts: Double, millis: Boolean): String {
        val fmt = SimpleDateFormat(
            if (millis) "yyyy-MM-dd'T'HH:mm:ss.SSSXXX" else "yyyy-MM-dd'T'HH:mm:ssXXX",
            Locale.US,
        )
        fmt.timeZone = TimeZone.getTimeZone("UTC")
        return fmt.format(Date((ts * 1000).toLong()))
    }

    // Math.round rounds halves up, e.g. 2.25 becomes 22.5, then 23, then 2.3.
    private fun round1(v: Double): Double = Math.round(v * 10.0) / 10.0
}
