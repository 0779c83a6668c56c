/*
 * Builds a per-session JSON ranging report by joining live tag frames from events.jsonl with range
 * rows from dump.csv. build checks that the session and its dump exist, loads athlete names, and
 * reads both lanes into per-tag maps keyed both by a0time and by locked UTC time. It then picks
 * one alignment key for the whole session and calls buildTag for each tag id in the sorted union
 * of both lanes. buildTag joins frames (nearest match through unionUtc under UTC, exact key
 * otherwise), classifies each joined row with classify, and derives counts, anchor availability,
 * live rate and the timeline. All working state is local to one build call; the object holds only
 * constants.
 */
package com.zenvino.race.dataplane

import com.zenvino.race.util.appJson
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.abs
import kotlin.math.ceil
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Two-source ranging frame alignment.
 *
 * Lane A — LIVE frames  (events.jsonl type="tag"): seq/ts/uwb/dist/a0time/t_meas.
 * Lane B — dump.csv     (rec="range"): a0time, ts_us and per-anchor d0..d3.
 *
 * Alignment key: UTC (t_meas / ts_us, matched within ±2ms) when more than half of the
 * live frames carry a locked UTC time; otherwise exact a0time.
 *
 * The per-tag timeline is bucketed to ≤ 400 buckets with a severity roll-up
 * (drop > sfail > rfail > edge > ok).
 */
object Ranging {
    /**
     * Dump rows must carry d0 through d3, and anchor availability counts only distance lists of
     * exactly this length.
     */
    private const val NUM_ANCHORS = 4
    /**
     * A t_meas or ts_us strictly above this value counts as UTC-locked; values at or below it are
     * never stored in a byUtc map.
     */
    private const val UTC_LOCK_THRESHOLD_US = 1_000_000_000_000_000L
    /**
     * A live key joins a dump key only when the absolute difference is at most 2000 µs.
     */
    private const val UTC_TOL_US = 2000L
    /**
     * Reported unchanged as expected_hz, 1000 / 280 ≈ 3.571.
     */
    private val EXPECTED_HZ = 1000.0 / 280
    /**
     * When a tag has more joined frames than this, the timeline groups them into buckets of ceil(n
     * / 400) frames.
     */
    private const val TIMELINE_MAX = 400

    /**
     * One live tag row; each field is null when missing or non-numeric.
     */
    private data class LiveFrame(
        val seq: Long?,
        val dist: List<Double>?,
        val uwb: List<Double>?,
        val ts: Double?,          // host time, used for the fallback live hz
        val tMeas: Long?,         // t_meas in µs; a UTC time once above the lock threshold
    )

    /**
     * Always holds NUM_ANCHORS values in d0..d3 order, since readDump drops incomplete rows.
     */
    private data class DumpFrame(val d: List<Double>)

    private class LiveTag {
        /**
         * The first frame per a0time wins, so a repeated a0time leaves only the earliest row in
         * the join.
         */
        val byA0: MutableMap<Long, LiveFrame> = HashMap()
        val byUtc: MutableMap<Long, LiveFrame> = HashMap()
        /**
         * Counts tag rows without a numeric a0time; reported as a0lost_frames.
         */
        var a0null: Int = 0
        /**
         * Kept in file order, duplicates included, for the fallback rate step sum.
         */
        val seqs: MutableList<Long> = ArrayList()
        /**
         * Minimum and maximum locked UTC time, used only for the UTC-mode live rate.
         */
        var utcFirst: Long? = null
        var utcLast: Long? = null
        /**
         * Minimum and maximum host ts, used only for the fallback live rate.
         */
        var tsFirst: Double? = null
        var tsLast: Double? = null
    }

    /**
     * One dump row can sit in both maps when it has a usable a0time and a locked ts_us.
     */
    private class DumpTag {
        val byA0: MutableMap<Long, DumpFrame> = HashMap()
        val byUtc: MutableMap<Long, DumpFrame> = HashMap()
    }

    /** Build the ranging dataset JSON for [sessionId]. */
    @Throws(FileNotFoundException::class)
    fun build(recorder: SessionRecorder, sessionId: String): String {
        val sessionDir = File(recorder.root, sessionId)
        // A missing session raises IllegalArgumentException, not the declared
        // FileNotFoundException.
        if (!sessionDir.exists()) throw IllegalArgumentException("session not found: $sessionId")
        if (!File(sessionDir, "dump.csv").exists()) {
            throw IllegalArgumentException("no dump.csv for this session")
        }

        val athletes = loadAthletes(sessionDir)

        // ── Load Lane A (events.jsonl tag rows) ──
        val (liveTags, liveMapped, liveTotal) = readLive(sessionDir)

        // ── Load Lane B (dump.csv rec==range) ──
        val dumpTags = readDump(sessionDir)

        // ── Global alignment key: utc when most live frames are UTC-locked, else a0time ──
        val alignKey =
            if (liveTotal > 0 && liveMapped * 2 > liveTotal) "utc" else "a0time"
        // With 2 of 4 frames locked, lockPct is 50.0 but the key stays a0time, because the test
        // needs strictly more than half.
        val lockPct =
            if (liveTotal > 0) round1(liveMapped * 100.0 / liveTotal) else 0.0

        // A tag seen in only one lane still gets an entry, with null passed for the other lane.
        val tidList = (liveTags.keys + dumpTags.keys).sorted()
        val tagsOut = tidList.map { tid ->
            buildTag(
                tid = tid,
                lt = liveTags[tid],
                dt = dumpTags[tid],
                athletes = athletes,
                alignKey = alignKey,
            )
        }

        val dataset = buildJsonObject {
            put("session_id", JsonPrimitive(sessionId))
            put("expected_hz", JsonPrimitive(EXPECTED_HZ))
            // Always true here because build refuses sessions without dump.csv, even when the file
            // yields no range rows.
            put("has_dump", JsonPrimitive(true))
            put("align_key", JsonPrimitive(alignKey))
            put("lock_pct", JsonPrimitive(lockPct))
            put("tags", JsonArray(tagsOut))
        }
        return appJson.encodeToString(JsonObject.serializer(), dataset)
    }

    // ─────────────────────────────── Lane A ───────────────────────────────
    @Throws(FileNotFoundException::class)
    private fun readLive(sessionDir: File): Triple<MutableMap<Int, LiveTag>, Int, Int> {
        val out: MutableMap<Int, LiveTag> = HashMap()
        var mapped = 0
        var total = 0
        val events = File(sessionDir, "events.jsonl")
        // Without events.jsonl both counts are zero, so the session aligns on a0time.
        if (!events.exists()) return Triple(out, 0, 0)
        events.useLines { lines ->
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                // Blank lines, unparseable JSON and non-object values are skipped without error.
                val obj = try {
                    appJson.parseToJsonElement(trimmed) as? JsonObject ?: continue
                } catch (_: Throwable) {
                    continue
                }
                if (obj["type"]?.jsonPrimitive?.content != "tag") continue
                // Rows without an integer id are skipped before any LiveTag is created.
                val tid = obj["id"]?.jsonPrimitive?.intOrNull ?: continue
                // A tag gets an entry even if none of its rows carry a usable field.
                val lt = out.getOrPut(tid) { LiveTag() }

                // Parsed as a double and truncated, so 12.9 and 12 both key as 12.
                val a0 = obj["a0time"]?.jsonPrimitive?.doubleOrNull?.toLong()
                val dist = obj.doubleList("dist")
                val uwb = obj.doubleList("uwb")
                val tsUs = obj["t_meas"]?.jsonPrimitive?.doubleOrNull?.toLong()
                val seq = obj["seq"]?.jsonPrimitive?.doubleOrNull?.toLong()
                val tsHost = obj["ts"]?.jsonPrimitive?.doubleOrNull

                val frame = LiveFrame(seq, dist, uwb, tsHost, tsUs)
                // Only one frame is kept per a0time, but every row without a0time is still
                // counted.
                if (a0 != null) lt.byA0.putIfAbsent(a0, frame) else lt.a0null++

                // Locked UTC time lies above the threshold; first-seen frame wins per key.
                if (tsUs != null) {
                    // total counts every frame with t_meas, and mapped only the locked ones; both
                    // are summed across all tags to choose the global key.
                    total++
                    if (tsUs > UTC_LOCK_THRESHOLD_US) {
                        mapped++
                        lt.byUtc.putIfAbsent(tsUs, frame)
                        // First and last are updated for every locked frame, including duplicates
                        // that putIfAbsent did not store.
                        val f = lt.utcFirst
                        if (f == null || tsUs < f) lt.utcFirst = tsUs
                        val l = lt.utcLast
                        if (l == null || tsUs > l) lt.utcLast = tsUs
                    }
                }
                // A row without seq adds nothing here, so the rate count can differ from the frame
                // count.
                if (seq != null) lt.seqs.add(seq)
                if (tsHost != null) {
                    val f = lt.tsFirst
                    if (f == null || tsHost < f) lt.tsFirst = tsHost
                    val l = lt.tsLast
                    if (l == null || tsHost > l) lt.tsLast = tsHost
                }
            }
        }
        return Triple(out, mapped, total)
    }

    // ─────────────────────────────── Lane B ───────────────────────────────
    @Throws(FileNotFoundException::class)
    private fun readDump(sessionDir: File): MutableMap<Int, DumpTag> {
        val out: MutableMap<Int, DumpTag> = HashMap()
        val dumpFile = File(sessionDir, "dump.csv")
        if (!dumpFile.exists()) return out
        // Reads the whole file into memory before parsing.
        val lines = dumpFile.readLines()
        if (lines.isEmpty()) return out
        // Split on plain commas with no quote handling; columns are found by name, so their order
        // may vary.
        val header = lines[0].split(",")
        val iTag = header.indexOf("tag")
        val iRec = header.indexOf("rec")
        val iA0 = header.indexOf("a0time")
        val iTs = header.indexOf("ts_us")
        val iD = (0 until NUM_ANCHORS).map { header.indexOf("d$it") }
        // Without tag, rec or any d column the dump contributes nothing; a0time and ts_us are
        // optional.
        if (iTag < 0 || iRec < 0 || iD.any { it < 0 }) return out

        for (i in 1 until lines.size) {
            val row = lines[i].split(",")
            // Rows too short to hold rec, or whose rec is not "range", are skipped.
            if (row.size <= iRec || row[iRec] != "range") continue
            val tid = row.getOrNull(iTag)?.toIntOrNull() ?: continue
            // Require all anchors d0..d3.
            val dv = ArrayList<Double>(NUM_ANCHORS)
            var ok = true
            // One missing or non-numeric distance discards the row; negative values are kept and
            // later classify the frame as rfail.
            for (c in iD) {
                val v = row.getOrNull(c)?.toDoubleOrNull()
                if (v == null) {
                    ok = false
                    break
                }
                dv.add(v)
            }
            if (!ok) continue
            // A tag is created only once it has a complete row.
            val dt = out.getOrPut(tid) { DumpTag() }
            if (iA0 >= 0 && row.size > iA0) {
                val a0 = row[iA0].toDoubleOrNull()?.toLong()
                if (a0 != null) dt.byA0.putIfAbsent(a0, DumpFrame(dv))
            }
            if (iTs >= 0 && row.size > iTs) {
                val tsUs = row[iTs].toDoubleOrNull()?.toLong()
                // Unlocked ts_us values stay out of the UTC map, so such rows can join only under
                // a0time.
                if (tsUs != null && tsUs > UTC_LOCK_THRESHOLD_US) {
                    dt.byUtc.putIfAbsent(tsUs, DumpFrame(dv))
                }
            }
        }
        return out
    }

    // ─────────────────────────────── Per-tag build ────────────────────────
    private fun buildTag(
        tid: Int,
        lt: LiveTag?,
        dt: DumpTag?,
        athletes: Map<String, String>,
        alignKey: String,
    ): JsonObject {
        // The key is the same for every tag; in UTC mode a tag without locked frames gets an empty
        // liveBy.
        val liveBy: Map<Long, LiveFrame> =
            if (alignKey == "utc") lt?.byUtc ?: emptyMap() else lt?.byA0 ?: emptyMap()
        val dumpBy: Map<Long, DumpFrame> =
            if (alignKey == "utc") dt?.byUtc ?: emptyMap() else dt?.byA0 ?: emptyMap()

        // Nearest matching runs only when both sides have UTC keys; otherwise the exact union,
        // with one side empty, just lists the other side's frames.
        val joined: List<Triple<Long, LiveFrame?, DumpFrame?>> =
            if (alignKey == "utc" && liveBy.isNotEmpty() && dumpBy.isNotEmpty()) {
                unionUtc(liveBy, dumpBy, UTC_TOL_US)
            } else {
                // Exact key match over the sorted union of keys.
                (liveBy.keys + dumpBy.keys).sorted().map { k -> Triple(k, liveBy[k], dumpBy[k]) }
            }

        // ── Live cadence: from the UTC timebase when aligned on UTC; otherwise
        //    from the seq count over the host ts span.
        var liveHz: Double? = null
        if (alignKey == "utc" && lt?.utcFirst != null && lt.utcLast != null) {
            val n = lt.byUtc.size
            // For example, 11 locked keys over 3,000,000 µs give (11 − 1) / 3 ≈ 3.333 Hz; a span
            // of 200 ms or less leaves the rate null. n counts distinct keys, while the span
            // covers all locked frames.
            val dtUs = lt.utcLast!! - lt.utcFirst!!
            if (n >= 2 && dtUs > 200_000) liveHz = (n - 1) / (dtUs / 1e6)
        } else if (lt != null && lt.seqs.size >= 2) {
            // This fallback also runs in UTC mode when the tag has no locked frame.
            var dsum = 0L
            for (i in 1 until lt.seqs.size) {
                // A negative step counts as a 32-bit wrap: seq 4294967290 then 5 gives −4294967285
                // + 2^32 = 11.
                var step = lt.seqs[i] - lt.seqs[i - 1]
                // seq wraps at 32 bits
                if (step < 0) step += 1L shl 32
                dsum += step
            }
            val dts = if (lt.tsLast != null && lt.tsFirst != null) lt.tsLast!! - lt.tsFirst!!
            else null
            // dsum only has to be positive; the rate is seq count minus one over the host ts span,
            // e.g. 8 seqs over 2.0 gives 3.5.
            if (dsum > 0 && dts != null && dts > 0.2) liveHz = (lt.seqs.size - 1) / dts
        }

        // Per-class frame counts.
        val clsCounts = HashMap<String, Int>()
        // Pre-seeding every class keeps the !! lookups below from failing on a zero count.
        for (c in listOf("ok", "rfail", "drop", "sfail", "edge")) clsCounts[c] = 0
        val anchorOk = IntArray(NUM_ANCHORS)
        var anchorTot = 0
        // Per-frame class, retained in join order for timeline bucketing.
        val perFrameClass = ArrayList<Pair<Long, String>>(joined.size)
        for ((_, lf, df) in joined) {
            val cls = classify(lf, df)
            clsCounts[cls] = clsCounts[cls]!! + 1
            // The key slot is always 0L; the timeline uses only the order and the class.
            perFrameClass.add(Pair(0L, cls))
            // Live dist is preferred over dump d; a live list of another length is left out of the
            // anchor totals.
            val dv = lf?.dist ?: df?.d
            if (dv != null && dv.size == NUM_ANCHORS) {
                anchorTot++
                for (a in 0 until NUM_ANCHORS) if (dv[a] >= 0) anchorOk[a]++
            }
        }

        val drop = clsCounts["drop"]!!
        val unionF = joined.size
        // For example, 3 drops in 7 joined rows give 42.86.
        val dropPct = if (unionF > 0) round2(drop * 100.0 / unionF) else 0.0
        // Each anchor's share of counted frames with a non-negative distance; four zeros when no
        // frame was counted.
        val anchorAvail = if (anchorTot > 0) {
            (0 until NUM_ANCHORS).map { a -> round1(anchorOk[a] * 100.0 / anchorTot) }
        } else listOf(0.0, 0.0, 0.0, 0.0)

        // ── Frame-continuity timeline, downsampled with severity roll-up ──
        val sevOrder = listOf("drop", "sfail", "rfail", "edge", "ok") // most → least severe
        val timeline: List<JsonObject> = if (perFrameClass.size > TIMELINE_MAX) {
            // For example, 1001 frames give chunk = ceil(2.5025) = 3, so 334 buckets, the last
            // holding 2 frames.
            val chunk = ceil(perFrameClass.size.toDouble() / TIMELINE_MAX).toInt()
            val buckets = ArrayList<JsonObject>()
            var start = 0
            while (start < perFrameClass.size) {
                val group = perFrameClass.subList(start, minOf(start + chunk, perFrameClass.size))
                // A bucket takes the most severe class it contains.
                val bucketClass = sevOrder.firstOrNull { s -> group.any { it.second == s } } ?: "ok"
                buckets.add(
                    buildJsonObject {
                        // i is the join index of the bucket's first frame and n is its size, so
                        // buckets map back to join order.
                        put("i", JsonPrimitive(start))
                        put("n", JsonPrimitive(group.size))
                        put("c", JsonPrimitive(bucketClass))
                    },
                )
                start += chunk
            }
            buckets
        } else {
            perFrameClass.mapIndexed { i, (_, c) ->
                buildJsonObject {
                    put("i", JsonPrimitive(i))
                    put("n", JsonPrimitive(1))
                    put("c", JsonPrimitive(c))
                }
            }
        }
        val timelineKind = if (perFrameClass.size > TIMELINE_MAX) "downsampled" else "full"

        return buildJsonObject {
            put("id", JsonPrimitive(tid))
            put("name", athletes[tid.toString()]?.let { JsonPrimitive(it) } ?: JsonNull)
            // In UTC mode a tag whose dump rows have only a0time keys still reports has_dump as
            // true.
            put("has_dump", JsonPrimitive(dumpBy.isNotEmpty() || dt?.byA0?.isNotEmpty() == true))
            // Counts distinct keys under the chosen alignment, not raw rows.
            put("live_frames", JsonPrimitive(liveBy.size))
            put("dump_frames", JsonPrimitive(dumpBy.size))
            put("a0lost_frames", JsonPrimitive(lt?.a0null ?: 0))
            put("live_hz", liveHz?.let { JsonPrimitive(round3(it)) } ?: JsonNull)
            put("monitor_drop_frames", JsonPrimitive(drop))
            put("monitor_drop_pct", JsonPrimitive(dropPct))
            put("solve_fail_frames", JsonPrimitive(clsCounts["sfail"]!!))
            put("rfail_frames", JsonPrimitive(clsCounts["rfail"]!!))
            put("ok_frames", JsonPrimitive(clsCounts["ok"]!!))
            put("anchor_avail", JsonArray(anchorAvail.map { JsonPrimitive(it) }))
            put("timeline", JsonArray(timeline))
            put("timeline_kind", JsonPrimitive(timelineKind))
            put("union_frames", JsonPrimitive(unionF))
        }
    }

    /** Matches each sorted live UTC key to the nearest dump UTC key within ±[tolUs].
     *  Unmatched live and dump frames survive as their own joined rows; the result
     *  is sorted by key. */
    private fun unionUtc(
        liveBy: Map<Long, LiveFrame>,
        dumpBy: Map<Long, DumpFrame>,
        tolUs: Long,
    ): List<Triple<Long, LiveFrame?, DumpFrame?>> {
        // Sorted so that binarySearch can find each live key's neighbours.
        val dumpKeys = dumpBy.keys.sorted()
        val matchedDump = HashSet<Long>()
        val out = ArrayList<Triple<Long, LiveFrame?, DumpFrame?>>()
        for (la in liveBy.keys.sorted()) {
            val lf = liveBy[la]
            // Nearest dump key: check the neighbors around the binary-search insertion point.
            val idx = dumpKeys.binarySearch(la).let { if (it >= 0) it else -(it + 1) }
            var best: Long? = null
            var bestDist: Long? = null
            for (j in intArrayOf(idx - 1, idx)) {
                if (j in dumpKeys.indices) {
                    val d = dumpKeys[j]
                    val dist = abs(d - la)
                    // Strict < keeps the lower key on a tie, since idx − 1 is checked first.
                    if (dist <= tolUs && (bestDist == null || dist < bestDist)) {
                        bestDist = dist
                        best = d
                    }
                }
            }
            // Several live keys can match the same dump key; matchedDump only stops that key from
            // reappearing as an unmatched row.
            val df: DumpFrame? = if (best != null) {
                matchedDump.add(best)
                dumpBy[best]
            } else null
            out.add(Triple(la, lf, df))
        }
        for (dd in dumpKeys) {
            if (dd !in matchedDump) out.add(Triple(dd, null, dumpBy[dd]))
        }
        // Unmatched dump rows were appended last, so this sort interleaves them by key.
        out.sortBy { it.first }
        return out
    }

    /**
     * Live only gives edge when uwb is present and sfail otherwise; dump only gives drop. When
     * both exist, the result is sfail without live uwb, rfail if any distance is negative (live
     * dist preferred), and ok otherwise.
     */
    private fun classify(live: LiveFrame?, dump: DumpFrame?): String {
        if (live != null && dump == null) return if (live.uwb != null) "edge" else "sfail"
        if (dump != null && live == null) return "drop"
        val dv = live?.dist ?: dump!!.d
        if (live?.uwb == null) return "sfail"
        if (dv.any { it < 0 }) return "rfail"
        return "ok"
    }

    /**
     * A missing or malformed config, or a non-object athletes entry, yields an empty map; any
     * non-primitive value fails the whole map to empty. Keys are matched against the tag id as a
     * string.
     */
    private fun loadAthletes(sessionDir: File): Map<String, String> {
        val cfg = File(sessionDir, "config.json")
        if (!cfg.exists()) return emptyMap()
        return runCatching {
            val root = appJson.parseToJsonElement(cfg.readText()).jsonObject
            val ath = root["athletes"] as? JsonObject
                ?: return@runCatching emptyMap<String, String>()
            ath.entries.associate { (k, v) -> k to v.jsonPrimitive.content }
        }.getOrDefault(emptyMap())
    }

    /**
     * Math.rint rounds halves to even, so round1(0.25) computes rint(2.5) = 2.0 and returns 0.2.
     */
    private fun round1(v: Double): Double = Math.rint(v * 10) / 10.0
    private fun round2(v: Double): Double = Math.rint(v * 100) / 100.0
    private fun round3(v: Double): Double = Math.rint(v * 1000) / 1000.0
}
