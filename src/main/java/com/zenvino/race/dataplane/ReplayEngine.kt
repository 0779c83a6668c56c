package com.zenvino.race.dataplane

import com.zenvino.race.dataplane.models.Anchor
import com.zenvino.race.dataplane.models.ReplayInfo
import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.dataplane.models.Tag
import com.zenvino.race.dataplane.models.Target
import com.zenvino.race.util.TimeAxis
import com.zenvino.race.util.appJson
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Replay engine + per-tag trajectories.
 *
 * Supports start/stop/pause/resume/seek/set_speed operations on a session's events file.
 * A dump CSV can also be replayed by solving its epochs into events first, then the same
 * engine logic applies.
 */
internal class ReplayEngine(
    private val recorder: SessionRecorder,
    private val scope: CoroutineScope,
    private val broadcast: suspend () -> Unit,
) {
    // Playback loop; cancelled on stop().
    private var job: Job? = null

    private val lock = Mutex()
    private var events: List<JsonObject> = emptyList()
    private var axis: DoubleArray = DoubleArray(0)   // packed ascending event times, same order as [events]

    @Volatile
    var active: Boolean = false
        private set

    @Volatile
    private var paused: Boolean = false

    @Volatile
    private var speed: Double = 1.0

    private var wallAnchorT: Double = 0.0      // monotonic clock at last play/pause boundary
    private var wallAnchorPos: Double = 0.0    // session position (s) at that boundary
    @Volatile
    private var positionS: Double = 0.0
    private var durationS: Double = 0.0

    /** Session-relative gun time (s), or null when the session has no usable gun time. */
    @Volatile
    var gunOffsetS: Double? = null
        private set
    /** Raw gun time (unix s) from meta.json. */
    @Volatile
    private var gunTs: Double? = null

    private val anchors = LinkedHashMap<Int, Anchor>()   // id → Anchor
    private val tags = LinkedHashMap<Int, Tag>()         // id → Tag
    private val trail = HashMap<Int, MutableList<List<Double>>>()  // id → [[x, y, t_rel], ...]

    /** Session metadata parsed from the saved `config.json`. */
    @Volatile
    var sessionTarget: Target? = null
        private set
    @Volatile
    var sessionStartLine: StartLine? = null
        private set
    @Volatile
    /** id-string → athlete label from `config.json`; empty when the session has none. */
    var sessionAthletes: Map<String, String> = emptyMap()
        private set
    private var lastIdx: Int = -1
    @Volatile
    var sessionId: String? = null
        private set

    // Time of the first event; replay positions are relative to it.
    private var startTsUnix: Double = 0.0

    fun info(): ReplayInfo = ReplayInfo(
        active = active,
        paused = paused,
        sessionId = sessionId,
        positionS = round2(positionS),
        durationS = round2(durationS),
        speed = speed,
        gunOffsetS = gunOffsetS?.let { round2(it) },
        hasTarget = sessionTarget != null,
    )

    // Copies of the lock-protected maps, keyed by stringified id.
    suspend fun snapshotAnchors(): Map<String, Anchor> = lock.withLock {
        anchors.entries.associate { it.key.toString() to it.value.copy() }
    }

    suspend fun snapshotTags(): Map<String, Tag> = lock.withLock {
        tags.entries.associate { (id, tag) ->
            id.toString() to tag.copy(trail = trail[id]?.takeIf { it.isNotEmpty() }?.toList())
        }
    }

    // MARK: - Lifecycle

    /** Load events from disk and start playing from 0. Throws if the session is absent/empty. */
    suspend fun start(sessionId: String, speed: Double) {
        // Cancels any running loop before load replaces events and axis.
        stop()
        if (!load(sessionId)) throw IllegalArgumentException("session not found or empty")
        lock.withLock {
            positionS = 0.0
            // Speed is always kept within 0.1 to 50.
            this.speed = speed.coerceIn(0.1, 50.0)
            this.paused = false
            active = true
            // The trail was already cleared by stop().
            anchors.clear(); tags.clear(); lastIdx = -1
            wallAnchorT = mono()
            wallAnchorPos = 0.0
        }
        job = scope.launch { runLoop() }
    }

    /** Start replay from a dump CSV ([solveDumpCsv]): the epochs are solved into the same
     *  anchor/tag event shape [load] produces and replayed through the identical loop.
     *  Served under [sessionId]; [tuned] selects the fully default [LsCfg]. */
    suspend fun startDump(sessionId: String, csvPath: String, speed: Double, tuned: Boolean = false) {
        stop()
        if (!loadDump(sessionId, csvPath, tuned)) {
            throw IllegalArgumentException("dump has no solvable epochs")
        }
        lock.withLock {
            positionS = 0.0
            this.speed = speed.coerceIn(0.1, 50.0)
            this.paused = false
            active = true
            anchors.clear(); tags.clear(); lastIdx = -1
            wallAnchorT = mono()
            wallAnchorPos = 0.0
        }
        job = scope.launch { runLoop() }
    }

    suspend fun stop() {
        // Nothing to tear down, so this returns without broadcasting.
        if (!active && job == null) return
        job?.cancelAndJoin()
        job = null
        lock.withLock {
            active = false
            sessionId = null
            events = emptyList()
            axis = DoubleArray(0)
            positionS = 0.0
            durationS = 0.0
            anchors.clear(); tags.clear(); trail.clear(); lastIdx = -1
        }
        // These fields are volatile and reset outside the lock.
        sessionTarget = null
        sessionStartLine = null
        sessionAthletes = emptyMap()
        gunTs = null
        gunOffsetS = null
        broadcast()
    }

    /** Pause. No-op (false) when there's no usable replay: nothing active, or already paused. */
    suspend fun pause(): Boolean = lock.withLock {
        if (!active || paused) return@withLock false
        // Position must be frozen before paused is set: once paused is true, currentPositionLocked
        // returns positionS and the elapsed time would be lost.
        positionS = currentPositionLocked()
        paused = true
        true
    }

    /** Resume. No-op (false) when there's no usable replay: nothing active, or not paused. */
    suspend fun resume(): Boolean = lock.withLock {
        if (!active || !paused) return@withLock false
        paused = false
        wallAnchorT = mono()
        // Rebasing the wall anchor to now means the time spent paused is not counted toward
        // playback.
        wallAnchorPos = positionS
        true
    }

    /** Seek to a position (seconds). No-op (false) when there's no active replay. */
    suspend fun seek(positionSec: Double): Boolean = lock.withLock {
        if (!active) return@withLock false
        // Seeking is clamped to [0, durationS].
        val p = positionSec.coerceIn(0.0, durationS)
        positionS = p
        // State is rebuilt from scratch because the playback loop cannot move backward.
        rebuildTo(p)
        wallAnchorT = mono()
        wallAnchorPos = p
        true
    }

    /** Set playback speed. No-op (false) when there's no active replay. */
    suspend fun setSpeed(newSpeed: Double): Boolean = lock.withLock {
        if (!active) return@withLock false
        // Capture the current position under the OLD speed before swapping, then rebase both the
        // wall anchor and the position to it — so the next computed position continues from
        // `curr` instead of snapping to the old wallAnchorPos (which is where the timeline was
        // parked by the last resume/seek).
        val curr = currentPositionLocked()
        speed = newSpeed.coerceIn(0.1, 50.0)
        wallAnchorT = mono()
        wallAnchorPos = curr
        positionS = curr
        true
    }

    /** Per-tag position trails `[x, y, t_rel]` over the loaded events, skipping consecutive
     *  duplicate points. */
    fun trajectories(): Map<String, List<List<Double>>> {
        val tracks = LinkedHashMap<String, MutableList<List<Double>>>()
        val startTs = axis.firstOrNull() ?: 0.0
        for (i in events.indices) {
            val e = events[i]
            // Covers all loaded events, not the 10 s live trail window.
            if (e["type"]?.jsonPrimitive?.content != "tag") continue
            val id = e["id"]?.jsonPrimitive?.intOrNull ?: continue
            val uwb = e["uwb"] as? JsonArray ?: continue
            val x = uwb.getOrNull(0)?.jsonPrimitive?.doubleOrNull ?: continue
            val y = uwb.getOrNull(1)?.jsonPrimitive?.doubleOrNull ?: continue
            val pts = tracks.getOrPut(id.toString()) { ArrayList() }
            // Consecutive identical positions for a tag are kept once.
            if (pts.isNotEmpty() && pts.last()[0] == x && pts.last()[1] == y) continue
            // t_rel is rounded to milliseconds. Example: 1.23456 becomes 1.235.
            pts.add(listOf(x, y, ((axis[i] - startTs) * 1000.0).roundToLong() / 1000.0))
        }
        return tracks
    }

    // MARK: - Playback loop (≈20 Hz)

    /** Position advances by wall-clock × speed; events up to that point are fed into
     *  anchors/tags/trail. Stops at end. */
    private suspend fun runLoop() {
        try {
            while (scope.isActive && active) {
                var done = false
                lock.withLock {
                    if (!paused) {
                        val curr = currentPositionLocked()
                        positionS = curr
                        val d = startTsUnix + curr
                        // Applies every event whose time is at or before the current position, in
                        // axis order, so this only ever moves forward; lastIdx is the last applied
                        // index, with -1 meaning none yet.
                        while (lastIdx + 1 < events.size && axis[lastIdx + 1] <= d) {
                            lastIdx++
                            applyToLocked(events[lastIdx])
                            trailAppend(events[lastIdx], axis[lastIdx] - startTsUnix)
                        }
                        trailTrim(curr)
                    }
                    // End is only reached while playing; clearing active here also stops the while
                    // condition, and the final state is still broadcast before returning.
                    done = !paused && positionS >= durationS
                    if (done) active = false
                }
                broadcast()
                if (done) return
                // Polls about every 50 ms (≈20 Hz) while playing and every 150 ms while paused.
                delay(if (paused) 150L else 50L)
            }
        } catch (_: Throwable) {
            active = false
        }
    }

    /**
     * Paused returns the frozen position; otherwise anchor position plus elapsed wall time times
     * speed, capped at durationS. Example: anchor 12 s, 2 s elapsed at speed 4 gives 20 s.
     */
    private fun currentPositionLocked(): Double =
        if (paused) positionS else min(wallAnchorPos + (mono() - wallAnchorT) * speed, durationS)

    /** Append a tag event's position to its trail (tag events only). */
    private fun trailAppend(e: JsonObject, tRel: Double) {
        if (e["type"]?.jsonPrimitive?.contentOrNull != "tag") return
        val uwb = e.doubleList("uwb") ?: return
        val id = e["id"]?.jsonPrimitive?.intOrNull ?: return
        trail.getOrPut(id) { ArrayList() }.add(listOf(uwb[0], uwb[1], (tRel * 1000.0).roundToLong() / 1000.0))
    }

    private fun trailTrim(curr: Double) {
        val cutoff = curr - 10.0
        // Drops points more than 10 s behind the current position, oldest first.
        for ((_, pts) in trail) while (pts.isNotEmpty() && pts.first()[2] < cutoff) pts.removeAt(0)
    }

    /** Rebuild anchors/tags/trail from scratch up to [positionSec]. */
    private fun rebuildTo(positionSec: Double) {
        val target = startTsUnix + positionSec
        anchors.clear(); tags.clear(); trail.clear()
        // The trail keeps only the last 10 s, matching the window trailTrim enforces during
        // playback.
        val trailFrom = positionSec - 10.0
        var last = -1
        for (i in events.indices) {
            if (axis[i] > target) break
            val e = events[i]
            applyToLocked(e)
            val tRel = axis[i] - startTsUnix
            if (tRel >= trailFrom) trailAppend(e, tRel)
            last = i
        }
        lastIdx = last
    }

    /** Mutate anchors/tags from one event. */
    private fun applyToLocked(e: JsonObject) {
        // Events without an integer id, or of any other type, leave state unchanged.
        val id = e["id"]?.jsonPrimitive?.intOrNull ?: return
        val type = e["type"]?.jsonPrimitive?.content
        when (type) {
            "anchor" -> {
                // A missing dist becomes [0, 0, 0], and a missing batt becomes 0.0 for tags.
                anchors[id] = Anchor(
                    dist = e.doubleList("dist") ?: listOf(0.0, 0.0, 0.0),
                    gnss = e.gnss("gnss"),
                    seq = e["seq"]?.jsonPrimitive?.longOrNull,
                    pos = e.doubleList("pos"),
                )
            }
            "tag" -> {
                tags[id] = Tag(
                    uwb = e.doubleList("uwb"),
                    gnss = e.gnss("gnss"),
                    batt = e["batt"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    seq = e["seq"]?.jsonPrimitive?.longOrNull,
                    dist = e.doubleList("dist"),
                )
            }
        }
    }

    /** id → GNSS object from an events file's anchor lines (for dump-sourced events). */
    private fun loadAnchorGnss(sessionId: String): Map<Int, JsonObject> {
        val file = recorder.getEventsFile(sessionId) ?: return emptyMap()
        val out = HashMap<Int, JsonObject>()
        file.useLines { lines ->
            for (line in lines) {
                val s = line.trim()
                if (s.isEmpty()) continue
                // Malformed lines are skipped; when an id repeats, the last anchor line wins.
                val obj = runCatching { appJson.parseToJsonElement(s) as? JsonObject }.getOrNull() ?: continue
                if (obj["type"]?.jsonPrimitive?.contentOrNull != "anchor") continue
                val id = obj["id"]?.jsonPrimitive?.intOrNull ?: continue
                (obj["gnss"] as? JsonObject)?.let { out[id] = it }
            }
        }
        return out
    }

    /** Solve a dump CSV and adopt its events into replay state. False when nothing solvable. */
    private fun loadDump(sessionId: String, csvPath: String, tuned: Boolean): Boolean {
        // tuned uses the default LsCfg; otherwise the Cauchy loss and the leave-one-out fallback
        // are both turned off.
        val cfg = if (tuned) LsCfg() else LsCfg(useCauchy = false, looFallback = false)
        // Used only through firstOrNull below; when it stays empty, the gun base falls back to
        // startTsUnix.
        val t0Box = ArrayList<Double>()
        val epochs = solveDumpCsv(csvPath, cfg, t0Out = t0Box)
        if (epochs.isEmpty()) return false
        val epochTimes = epochs.map { it.t }
        startTsUnix = epochTimes.first()
        // Same 0.001 s floor as load, so a single-epoch dump still has a usable range.
        durationS = max(epochTimes.last() - epochTimes.first(), 0.001)
        this.sessionId = sessionId

        // Reconstruct replay events from solved epochs: anchors carry their solved `pos`
        // with an empty `dist`.
        val anchorGnss = loadAnchorGnss(sessionId)
        val evts = ArrayList<JsonObject>()
        val ats = ArrayList<Double>()
        // seq is numbered in creation order across anchors and tags, before the time sort.
        var seq = 0L
        for (ep in epochs) {
            if (ep.anchors.isNotEmpty()) {
                // The index into ep.anchors is used as the anchor id; null slots are skipped.
                for (aid in ep.anchors.indices) {
                    val ap = ep.anchors[aid] ?: continue
                    evts.add(buildJsonObject {
                        put("type", "anchor"); put("id", aid); put("_t", ep.t)
                        put("pos", buildJsonArray { add(JsonPrimitive(ap[0])); add(JsonPrimitive(ap[1])) })
                        put("dist", buildJsonArray {})
                        anchorGnss[aid]?.let { put("gnss", it) }
                        put("seq", seq)
                    })
                    ats.add(ep.t); seq++
                }
            }
            ep.tag?.let { xy ->
                evts.add(buildJsonObject {
                    put("type", "tag"); put("id", ep.tagId); put("_t", ep.t)
                    put("uwb", buildJsonArray { add(JsonPrimitive(xy[0])); add(JsonPrimitive(xy[1])) })
                    put("dist", buildJsonArray { ep.dist?.forEach { add(JsonPrimitive(it)) } })
                    put("batt", 0.0)
                    put("seq", seq)
                })
                ats.add(ep.t); seq++
            }
        }
        if (evts.isEmpty()) return false

        // Order ascending by time with anchors BEFORE tags at equal time, so a tag is applied
        // after its epoch's anchors.
        val order = evts.indices.sortedWith(compareBy({ ats[it] },
            { if (evts[it]["type"]?.jsonPrimitive?.content == "anchor") 0 else 1 }))
        events = order.map { evts[it] }
        // Built from the same permutation so axis[i] is always the time of events[i].
        axis = DoubleArray(order.size) { ats[order[it]] }   // same order as [events]

        // Session context from config.json / meta.json.
        sessionTarget = null; sessionStartLine = null; sessionAthletes = emptyMap()
        val cfgPath = File(recorder.root, sessionId).resolve("config.json")
        if (cfgPath.exists()) {
            runCatching {
                val o = appJson.parseToJsonElement(cfgPath.readText()) as? JsonObject
                if (o != null) {
                    (o["athletes"] as? JsonObject)?.let { ath ->
                        sessionAthletes = ath.mapNotNull { (k, v) -> runCatching { k to v.jsonPrimitive.content }.getOrNull() }.toMap()
                    }
                    (o["start_line"] as? JsonObject)?.takeIf {
                        // For dumps, only a start line of type "anchors" and a target of type
                        // "anchor" are adopted.
                        it["type"]?.jsonPrimitive?.contentOrNull == "anchors"
                    }?.let { sessionStartLine = appJson.decodeFromJsonElement<StartLine>(it) }
                    (o["target"] as? JsonObject)?.takeIf {
                        it["type"]?.jsonPrimitive?.contentOrNull == "anchor"
                    }?.let { sessionTarget = appJson.decodeFromJsonElement<Target>(it) }
                }
            }
        }
        gunTs = null; gunOffsetS = null
        val metaPath = File(recorder.root, sessionId).resolve("meta.json")
        if (metaPath.exists()) {
            runCatching {
                val o = appJson.parseToJsonElement(metaPath.readText()) as? JsonObject
                o?.get("gun_ts")?.jsonPrimitive?.doubleOrNull?.let { g ->
                    gunTs = g
                    // Epoch times below 1e8 are not unix time: shift the base by the offset
                    // recovered from the events log, or drop the gun when none can be found.
                    var base = t0Box.firstOrNull() ?: startTsUnix
                    if (base < 1.0e8) {
                        val off = a0ToUnixOffset(sessionId)
                        if (off == null) gunTs = null else base += off
                    }
                    // Clamped into [0, durationS] like the events-file path.
                    gunTs?.let { gunOffsetS = (it - base).coerceIn(0.0, durationS) }
                }
            }
        }
        return true
    }

    /** Unix-minus-device seconds offset recovered from the events log's tag lines carrying
     *  `a0time`: median of (event time − a0time / 1000) over such lines; null when none
     *  qualify. */
    private fun a0ToUnixOffset(sessionId: String): Double? {
        val file = recorder.getEventsFile(sessionId) ?: return null
        val offs = ArrayList<Double>()
        file.useLines { lines ->
            for (line in lines) {
                val s = line.trim()
                // Cheap substring filters skip most lines before parsing; the type is re-checked
                // after parsing.
                if (s.isEmpty() || !s.contains("\"a0time\"")) continue
                if (!s.contains("\"tag\"")) continue
                val obj = runCatching { appJson.parseToJsonElement(s) as? JsonObject }.getOrNull() ?: continue
                if (obj["type"]?.jsonPrimitive?.contentOrNull != "tag") continue
                val a0 = obj["a0time"]?.jsonPrimitive?.doubleOrNull ?: continue
                if (a0 <= 0) continue
                // A resolved time of 0.0 falls back to ts; lines with neither are skipped.
                val t0 = TimeAxis.resolve(obj).takeIf { it != 0.0 }
                    ?: (obj["ts"]?.jsonPrimitive?.doubleOrNull ?: continue)
                // Times below 1e8 are not unix time and would give a meaningless offset.
                if (t0 < 1.0e8) continue
                // a0time is in milliseconds. Example: event time 1000000500.0 and a0time 250000
                // give an offset of 1000000250.0.
                offs.add(t0 - a0 / 1000.0)
            }
        }
        if (offs.isEmpty()) return null
        offs.sort()
        val n = offs.size
        // Median with even counts averaging the middle pair. Example: [3, 5, 9, 10] gives 7.
        return if (n % 2 == 1) offs[n / 2] else (offs[n / 2 - 1] + offs[n / 2]) / 2.0
    }

    // MARK: - Load

    data class Loaded(val e: JsonObject, val t: Double)

    /** Read the events file, derive axis, store events ascending by time.
      * Also reads `config.json` for the session's `target` / `start_line` so the replay can
      * reconstruct the recorded geometry. False when absent/empty. */
    private fun load(sessionId: String): Boolean {
        val file = recorder.getEventsFile(sessionId) ?: return false
        val loaded = ArrayList<Loaded>()
        file.useLines { lines ->
            for (line in lines) {
                val s = line.trim()
                if (s.isEmpty()) continue
                val obj = runCatching { appJson.parseToJsonElement(s) as? JsonObject }.getOrNull() ?: continue
                val ts = obj["ts"]?.jsonPrimitive?.doubleOrNull ?: continue
                // A resolved time of 0.0 falls back to ts. Lines without a numeric ts are skipped
                // even when resolve would succeed.
                val t = TimeAxis.resolve(obj).let { if (it == 0.0) ts else it }
                loaded.add(Loaded(obj, t))
            }
        }
        if (loaded.isEmpty()) return false
        // sortBy is stable, so events with equal times keep their file order.
        loaded.sortBy { it.t }
        events = loaded.map { it.e }
        axis = DoubleArray(loaded.size) { loaded[it].t }
        startTsUnix = loaded.first().t
        // The 0.001 s floor keeps duration positive for a single event, so coerceIn ranges stay
        // valid.
        durationS = max(loaded.last().t - loaded.first().t, 0.001)
        this.sessionId = sessionId
        loadSessionContext(sessionId)
        return true
    }

    /** Read `config.json` and `meta.json` for the session's replay context. */
    private fun loadSessionContext(sessionId: String) {
        sessionTarget = null; sessionStartLine = null; sessionAthletes = emptyMap()
        gunTs = null; gunOffsetS = null
        val sessionDir = File(recorder.root, sessionId)
        val cfgPath = File(sessionDir, "config.json")
        if (cfgPath.exists()) {
            runCatching {
                val o = appJson.parseToJsonElement(cfgPath.readText()) as? JsonObject ?: return@runCatching
                // A decode failure ends this block, leaving later fields at their reset values.
                sessionTarget = (o["target"] as? JsonObject)?.let { appJson.decodeFromJsonElement<Target>(it) }
                sessionStartLine = (o["start_line"] as? JsonObject)?.let { appJson.decodeFromJsonElement<StartLine>(it) }
                // id → athlete label
                (o["athletes"] as? JsonObject)?.let { ath ->
                    sessionAthletes = ath.mapNotNull { (k, v) -> runCatching { k to v.jsonPrimitive.content }.getOrNull() }.toMap()
                }
            }
        }
        // gun_ts is wall time, replay position is session-relative, so offset by the first
        // event time.
        val metaPath = File(sessionDir, "meta.json")
        if (metaPath.exists()) {
            runCatching {
                val o = appJson.parseToJsonElement(metaPath.readText()) as? JsonObject ?: return@runCatching
                o["gun_ts"]?.jsonPrimitive?.doubleOrNull?.let { g ->
                    gunTs = g
                    // The gun offset is clamped into [0, durationS], so a gun before the first
                    // event reads as 0.
                    gunOffsetS = (g - startTsUnix).coerceIn(0.0, durationS)
                }
            }
        }
    }

    // MARK: - Helpers

    private fun mono(): Double = System.nanoTime() / 1_000_000_000.0
    /**
     * Rounds to two decimals. Example: 3.14159 becomes 3.14.
     */
    private fun round2(v: Double): Double = (v * 100.0).roundToLong() / 100.0
}
