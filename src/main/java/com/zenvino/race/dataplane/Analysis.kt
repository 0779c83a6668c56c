/*
 * Turns one recorded session directory into the analysis.json dataset. build picks a position
 * source, then gets per-tag samples and anchor positions either by solving dump.csv in
 * pipelineDump or by reading events.jsonl in pipelineEvents. It resolves the start line and target
 * from config.json against those anchor positions. Each tag's track is resampled at INTERP_HZ,
 * given per-point speed, course, signed line distance and VMG, and checked for a line crossing and
 * OCS. The assembled JSON is written back into the session directory and also returned, with times
 * made relative to gun_ts when meta.json has one.
 */
package com.zenvino.race.dataplane

import com.zenvino.race.util.appJson
import java.io.File
import java.io.FileNotFoundException
import kotlin.math.atan2
import kotlin.math.hypot
import kotlinx.serialization.json.*

/**
 * Build the derived dataset (analysis.json) from a recorded session.
 *
 * Position source:
 *   source=dump   — solve dump.csv (default when dump.csv is present)
 *   source=events — reuse the `tag` / `anchor` events from events.jsonl
 *   source=post   — re-solve dump.csv with the tuned solver config
 *
 * Geometry queries are null-safe: anything that cannot be resolved from the config is emitted as null.
 */
object Analysis {

    // Look-back span in seconds for velocityAt; the velocity is the displacement across the
    // samples inside this window.
    private const val VEL_WINDOW_S = 1.5
    private const val FLOAT_DECIMALS = 3
    // Factor from m/s to knots, applied to both sog and vmg.
    private const val MPS_TO_KN = 1.94384
    // Passed to interpolateSeries together with INTERP_MAX_GAP_S, and also emitted as the integer
    // interp_hz field.
    private const val INTERP_HZ = 10.0
    private const val INTERP_MAX_GAP_S = 1.0

    // Absolute time in seconds plus UWB x/y. Within a tag, samples are expected in time order,
    // because velocityAt walks backwards by index.
    data class Sample(val t: Double, val x: Double, val y: Double)

    // ---- geometry (null when the config can't be resolved) ----

    private fun resolveStartLine(startLine: JsonObject?, anchorPos: Map<Int, DoubleArray>): Pair<DoubleArray, DoubleArray>? {
        /**
         * A missing start_line config yields null, so dist, crossing and OCS are all left unset
         * downstream.
         */
        if (startLine == null) return null
        return when (startLine["type"]?.jsonPrimitive?.content) {
            "anchors" -> {
                // For "anchors", left/right are anchor ids looked up in the pipeline's anchorPos;
                // an absent id or an unknown anchor gives null.
                val l = startLine["left"]?.jsonPrimitive?.intOrNull?.let { anchorPos[it] }
                val r = startLine["right"]?.jsonPrimitive?.intOrNull?.let { anchorPos[it] }
                if (l != null && r != null) Pair(l, r) else null
            }
            "points_uwb" -> {
                // For "points_uwb", left/right must be arrays of at least two values; only the
                // first two are used as x, y.
                val l = startLine["left"] as? JsonArray
                val r = startLine["right"] as? JsonArray
                if (l != null && l.size >= 2 && r != null && r.size >= 2)
                    Pair(doubleArrayOf(l[0].jsonPrimitive.double, l[1].jsonPrimitive.double),
                         doubleArrayOf(r[0].jsonPrimitive.double, r[1].jsonPrimitive.double))
                else null
            }
            else -> null
        }
    }

    // Mirrors resolveStartLine: "anchor" looks up an id in anchorPos, "point_uwb" needs numeric x
    // and y, and any other type yields null.
    private fun resolveTarget(target: JsonObject?, anchorPos: Map<Int, DoubleArray>): DoubleArray? {
        if (target == null) return null
        return when (target["type"]?.jsonPrimitive?.content) {
            "anchor" -> target["id"]?.jsonPrimitive?.intOrNull?.let { anchorPos[it] }
            "point_uwb" -> {
                val x = target["x"]?.jsonPrimitive?.doubleOrNull
                val y = target["y"]?.jsonPrimitive?.doubleOrNull
                if (x != null && y != null) doubleArrayOf(x, y) else null
            }
            else -> null
        }
    }

    // Signed distance of P from the line through A and B, computed as a cross product over |AB|;
    // it is positive on the left of A→B. Example: A=(0,0), B=(10,0), P=(3,2) gives (3*0 + 2*10)/10
    // = 2. A segment shorter than 1e-6 gives null.
    private fun perpDistance(px: Double, py: Double, ax: Double, ay: Double, bx: Double, by: Double): Double? {
        val dx = bx - ax; val dy = by - ay
        val len = hypot(dx, dy)
        if (len < 1e-6) return null
        return ((px - ax) * (-dy) + (py - ay) * dx) / len
    }

    // center is the start-line midpoint, dir is the unit vector from it to the target, and len is
    // that distance.
    private data class Basis(val center: DoubleArray, val dir: DoubleArray, val len: Double)

    // Example: left (0,0), right (10,0), target (5,20) gives center (5,0), offset (0,20), len 20
    // and dir (0,1). The result is null if either end is unresolved or the target sits on the
    // midpoint.
    private fun courseBasis(startLine: JsonObject?, target: JsonObject?, anchorPos: Map<Int, DoubleArray>): Basis? {
        val sl = resolveStartLine(startLine, anchorPos) ?: return null
        val tg = resolveTarget(target, anchorPos) ?: return null
        val cx = (sl.first[0] + sl.second[0]) / 2; val cy = (sl.first[1] + sl.second[1]) / 2
        val dx = tg[0] - cx; val dy = tg[1] - cy
        val len = hypot(dx, dy)
        if (len < 1e-6) return null
        return Basis(doubleArrayOf(cx, cy), doubleArrayOf(dx / len, dy / len), len)
    }

    /** Velocity (m/s) over the samples within VEL_WINDOW_S up to i; null if the baseline is too short. */
    private fun velocityAt(samples: List<Sample>, i: Int): Pair<Double, Double>? {
        // earliest sample no more than VEL_WINDOW_S before sample i
        val latest = samples[i]
        // j stops at the first sample older than the window (or at -1), so j+1 is the earliest
        // sample inside it. Example: times 0, 0.5, 1.0, 2.0 with i=3 stop at j=0, since 2.0-0=2.0
        // > 1.5. The baseline is then t=0.5 and dt is 1.5.
        var j = i - 1
        while (j >= 0 && latest.t - samples[j].t <= VEL_WINDOW_S) { j-- }
        // At i=0 the baseline is the sample itself, so dt is 0 and the check below returns null.
        val a = samples.getOrNull(j + 1) ?: return null
        val dt = latest.t - a.t
        // A baseline under 0.05 s gives no velocity, which leaves sog, cog and vmg null for that
        // point.
        if (dt < 0.05) return null
        return Pair((latest.x - a.x) / dt, (latest.y - a.y) / dt)
    }

    // ---- per-tag series ----

    private data class SeriesPoint(
        val tRel: Double, val x: Double, val y: Double,
        val sog: Double?, val cog: Double?, val dist: Double?, val vmg: Double?,
    )

    // Rounds to three decimals with Math.rint, so exact ties go to the even neighbour. Every
    // emitted number goes through this.
    private fun round3(v: Double): Double = Math.rint(v * 1000) / 1000

    // Produces one SeriesPoint per grid sample, in the same order. dist and vmg are computed from
    // the unrounded coordinates.
    private fun computeTagSeries(
        samples: List<Sample>, t0Gun: Double,
        sl: Pair<DoubleArray, DoubleArray>?, basis: Basis?,
    ): List<SeriesPoint> {
        val out = ArrayList<SeriesPoint>(samples.size)
        for ((i, s) in samples.withIndex()) {
            val (tAbs, x, y) = s
            // Negative before the gun, zero at it.
            val tRel = round3(tAbs - t0Gun)
            val vel = velocityAt(samples, i)
            var sog: Double? = null; var cog: Double? = null
            // cog uses atan2(vx, vy), so 0° points along +y and 90° along +x, normalised to [0,
            // 360). Example: a velocity of (-1, 0) gives atan2 = -90, and (-90 + 360) % 360 = 270.
            if (vel != null) {
                val (vx, vy) = vel
                val spd = hypot(vx, vy)
                if (spd < 1e-4) { sog = 0.0 } // stationary: COG is undefined (atan2(0,0)) — emit not-applicable, never fake a course
                else { sog = round3(spd * MPS_TO_KN); cog = round3((Math.toDegrees(atan2(vx, vy)) + 360) % 360) }
            }

            var dist: Double? = null
            // dist takes its sign from perpDistance along the left→right direction of the line, so
            // which side is positive depends on how left and right are configured.
            if (sl != null) {
                val (l, r) = sl
                val d = perpDistance(x, y, l[0], l[1], r[0], r[1])
                if (d != null) dist = round3(d)
            }
            var vmg: Double? = null
            // VMG is the velocity projected on the start-to-target direction. Example: a velocity
            // of (1, 1) m/s with dir (0, 1) gives 1 × 1.94384 = 1.944 kn. It is negative when
            // moving away from the target.
            if (basis != null && vel != null) {
                val (vx, vy) = vel
                vmg = round3((basis.dir[0] * vx + basis.dir[1] * vy) * MPS_TO_KN)
            }
            out.add(SeriesPoint(tRel, round3(x), round3(y), sog, cog, dist, vmg))
        }
        return out
    }

    // foulDist is 0.0 whenever ocs is false.
    private data class Crossing(val crossTRel: Double?, val ocs: Boolean, val foulDist: Double)

    private fun detectCrossing(series: List<SeriesPoint>, courseSign: Double?): Crossing {
        var ocs = false
        var foul = 0.0
        if (series.isNotEmpty()) {
            // Finds the point whose t_rel is nearest 0, which is the gun time; the strict
            // comparison keeps the earlier index on ties. Without gun_ts this is the tag's first
            // sample.
            var gIdx = 0
            var best = Math.abs(series[0].tRel)
            for (k in 1 until series.size) {
                val w = Math.abs(series[k].tRel)
                if (best > w) { best = w; gIdx = k }
            }
            val dg = series[gIdx].dist
            // OCS means the tag is more than 0.05 on the course side at the gun. An unknown
            // courseSign or a null dist never flags OCS.
            if (dg != null && courseSign != null && dg.sign() == courseSign && Math.abs(dg) > 0.05) {
                ocs = true; foul = round3(Math.abs(dg))
            }
        }
        var crossT: Double? = null
        /**
         * Looks for the first sign change between consecutive points; pairs with a null dist are
         * skipped.
         */
        for (i in 1 until series.size) {
            val d0 = series[i - 1].dist ?: continue
            val d1 = series[i].dist ?: continue
            // A dist of exactly 0 counts as the non-positive side.
            if (d0 > 0 != d1 > 0) {
                // When courseSign is known, only a change ending on the course side counts, so a
                // dip back behind the line is ignored.
                if (courseSign != null && d1.sign() != courseSign) continue
                val t0 = series[i - 1].tRel; val t1 = series[i].tRel
                // Linear interpolation to the zero point. Example: d0=-2 at t=0.0 and d1=1 at
                // t=0.1 give frac=2/3 and crossT=0.067.
                val frac = if (Math.abs(d1 - d0) > 1e-9) -d0 / (d1 - d0) else 0.0
                crossT = round3(t0 + (t1 - t0) * frac)
                break
            }
        }
        return Crossing(crossT, ocs, foul)
    }

    // Always ±1, never 0: 0.0 maps to +1 and -0.0 maps to -1.
    private fun Double.sign(): Double = Math.copySign(1.0, this)

    // ---- series builders (pluggable engine) ----

    data class PipelineResult(val perTag: Map<Int, List<Sample>>, val anchorPos: Map<Int, DoubleArray>)

    // meta.json is required; File.readText throws FileNotFoundException if it is absent.
    private fun loadMeta(sessionDir: File): JsonObject =
        appJson.parseToJsonElement(File(sessionDir, "meta.json").readText()).jsonObject

    // A missing config.json becomes an empty object, so all geometry and athlete names fall back
    // to null or defaults.
    private fun loadConfig(sessionDir: File): JsonObject {
        val cfgPath = File(sessionDir, "config.json")
        return if (cfgPath.exists()) appJson.parseToJsonElement(cfgPath.readText()).jsonObject
        else JsonObject(emptyMap())
    }

    /**
     * Time axis for an event: t_meas (µs) when tloc is set, else t_recv (µs) when rloc is set,
     * each only if it looks like an epoch value; otherwise the record's ts.
     */
    private fun eventAxisTime(e: JsonObject): Double {
        // Microsecond stamps at or below this value are not treated as epoch time. Example: tloc=1
        // with t_meas=1.7e15 returns 1.7e9 s.
        val EPOCH_MIN = 1.0e15
        val tloc = e["tloc"]?.jsonPrimitive?.intOrNull == 1
        val tMeas = e["t_meas"]?.jsonPrimitive?.doubleOrNull
        if (tloc && tMeas != null && tMeas > EPOCH_MIN) return tMeas / 1e6
        val rloc = e["rloc"]?.jsonPrimitive?.intOrNull == 1
        val tRecv = e["t_recv"]?.jsonPrimitive?.doubleOrNull
        if (rloc && tRecv != null && tRecv > EPOCH_MIN) return tRecv / 1e6
        // ts is taken as already in seconds; with no usable time at all the event lands at 0.0.
        e["ts"]?.jsonPrimitive?.doubleOrNull?.let { return it }
        return 0.0
    }

    private fun pipelineDump(sessionDir: File, startTs: Double, tuned: Boolean): PipelineResult {
        // The untuned run turns off the Cauchy loss and the leave-one-out fallback; the tuned run
        // uses the LsCfg defaults.
        val base = if (tuned) LsCfg()
                   else LsCfg(useCauchy = false, looFallback = false)
        // List handed to solveDumpCsv; only its first element is read below.
        val t0 = ArrayList<Double>()
        val res = solveDumpCsv(File(sessionDir, "dump.csv").absolutePath, base, t0)
        // ep.t counts from the dump's first record: a UTC-locked first time (1e8 s or more, as in
        // ReplayEngine) places it on the absolute axis used by gun_ts, else start_ts does.
        val origin = t0.firstOrNull()?.takeIf { it >= 1.0e8 } ?: startTs
        val perTag = HashMap<Int, MutableList<Sample>>()
        for (ep in res) {
            // Epochs without a tag fix add no sample.
            val tAbs = ep.t + origin
            // Samples are grouped by tagId in the order solveDumpCsv returns epochs; build sorts
            // them again later.
            ep.tag?.let { (x, y) -> perTag.getOrPut(ep.tagId) { mutableListOf() }.add(Sample(tAbs, x, y)) }
        }
        // Anchor positions come from the last epoch only. The list index becomes the anchor id,
        // and null entries are left out.
        val anchorPos: Map<Int, DoubleArray> = if (res.isNotEmpty()) {
            val last = res.last()
            val m = HashMap<Int, DoubleArray>()
            last.anchors.forEachIndexed { i, p -> if (p != null) m[i] = doubleArrayOf(p[0], p[1]) }
            m
        } else emptyMap()
        return PipelineResult(perTag, anchorPos)
    }

    @Throws(FileNotFoundException::class)
    private fun pipelineEvents(sessionDir: File): PipelineResult {
        // useLines closes the file after reading; a missing events.jsonl throws
        // FileNotFoundException.
        val eventsFile = File(sessionDir, "events.jsonl")
        val tagEvents = ArrayList<TagEvt>()
        val anchorUpdates = ArrayList<AncUpd>()
        eventsFile.useLines { lines ->
            for (line in lines) {
                val ln = line.trim()
                if (ln.isEmpty()) continue
                // Lines that fail to parse, or that parse to something other than an object, are
                // skipped silently.
                val obj = runCatching { appJson.parseToJsonElement(ln) as? JsonObject }.getOrNull() ?: continue
                when (obj["type"]?.jsonPrimitive?.content) {
                    "tag" -> {
                        val id = obj["id"]?.jsonPrimitive?.intOrNull
                        val uwb = obj.doubleList("uwb")
                        // A tag event needs an integer id and at least two uwb values; extra
                        // values are ignored.
                        if (id != null && uwb != null && uwb.size >= 2) {
                            tagEvents.add(TagEvt(eventAxisTime(obj), id, uwb[0], uwb[1]))
                        }
                    }
                    "anchor" -> {
                        val id = obj["id"]?.jsonPrimitive?.intOrNull
                        // An anchor event without dist still counts as an update, with an empty
                        // distance array.
                        val dist = obj.doubleList("dist") ?: emptyList()
                        if (id != null) anchorUpdates.add(AncUpd(eventAxisTime(obj), id, dist.toDoubleArray()))
                    }
                }
            }
        }
        // Anchor positions from a forward EKF over the time-ordered distance updates.
        anchorUpdates.sortBy { it.t }
        val anchorPos = solveAnchorsForwardEkf(anchorUpdates.map { Triple(it.t, it.id, it.dist) })
        val perTag = HashMap<Int, MutableList<Sample>>()
        // Tag samples keep file order here; build sorts each tag by time before interpolating.
        for (te in tagEvents) perTag.getOrPut(te.id) { mutableListOf() }
            .add(Sample(te.t, te.x, te.y))
        return PipelineResult(perTag, anchorPos)
    }

    // ---- main build ----

    @Throws(FileNotFoundException::class)
    fun build(recorder: SessionRecorder, sessionId: String, source: String? = null): String {
        // Throws IllegalArgumentException for an unknown session or an invalid source, and
        // FileNotFoundException when the chosen source's file is absent.
        val sessionDir = File(recorder.root, sessionId)
        require(sessionDir.exists()) { "session not found: $sessionId" }
        val hasDump = File(sessionDir, "dump.csv").exists()
        // An explicit source must be one of the three names; otherwise dump.csv decides the
        // default.
        val src = when {
            source != null -> {
                require(source == "dump" || source == "events" || source == "post") { "source must be dump, events or post" }
                source
            }
            hasDump -> "dump"
            else -> "events"
        }
        // "post" also re-solves dump.csv, so it needs the file just as "dump" does.
        if ((src == "dump" || src == "post") && !hasDump) throw FileNotFoundException("no dump.csv in $sessionDir")

        val meta = loadMeta(sessionDir)
        val cfg = loadConfig(sessionDir)
        val startLineCfg = cfg["start_line"] as? JsonObject
        val targetCfg = cfg["target"] as? JsonObject
        // Keys are tag ids as strings, matched against tid.toString() below.
        val athletes: Map<String, String> = (cfg["athletes"] as? JsonObject)?.entries?.associate { it.key to it.value.jsonPrimitive.content }
            ?: emptyMap()

        // With no gun_ts, each tag's times become relative to its own first sample, and the gun
        // and post-end markers are null.
        val gunTs = meta["gun_ts"]?.jsonPrimitive?.doubleOrNull
        // This default only feeds the dump origin; the session-start marker re-reads the raw
        // field, so it stays null when start_ts is absent.
        val startTs = meta["start_ts"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val postRecordS = meta["post_record_s"]?.jsonPrimitive?.doubleOrNull ?: 0.0
        val endTs = meta["end_ts"]?.jsonPrimitive?.doubleOrNull

        val (perTag, anchorPos) = when (src) {
            "dump" -> pipelineDump(sessionDir, startTs, tuned = false)
            "post" -> pipelineDump(sessionDir, startTs, tuned = true)
            else -> pipelineEvents(sessionDir)
        }

        // Anchor-based geometry resolves only against the ids the chosen pipeline produced.
        // courseSign is the side of the line the target lies on, and it is null without a start
        // line, a target, or a resolvable target.
        val sl = resolveStartLine(startLineCfg, anchorPos)
        val basis = courseBasis(startLineCfg, targetCfg, anchorPos)
        // Course side is fixed from the resolved geometry: the side of the start line the target lies on.
        val courseSign = if (sl != null && targetCfg != null) resolveTarget(targetCfg, anchorPos)?.let { tg ->
            perpDistance(tg[0], tg[1], sl.first[0], sl.first[1], sl.second[0], sl.second[1])?.sign()
        } else null

        val tagObjs = ArrayList<JsonObject>()
        // Tags are emitted in ascending id order.
        for (tid in perTag.keys.sorted()) {
            val pts = perTag[tid]!!.sortedBy { it.t }.map { Pair(it.t, doubleArrayOf(it.x, it.y)) }
            val grid = interpolateSeries(pts, INTERP_HZ, INTERP_MAX_GAP_S)
            // A tag with fewer than two grid points is dropped from the output entirely.
            if (grid.size < 2) continue
            val samples = grid.map { Sample(it.first, it.second[0], it.second[1]) }
            // Without gun_ts the time bases differ between tags, so their t_rel values are not
            // mutually aligned.
            val t0Gun = gunTs ?: samples.first().t
            val series = computeTagSeries(samples, t0Gun, sl, basis)
            val (crossT, ocs, foul) = detectCrossing(series, courseSign)
            // Falls back to "T" plus the id when no athlete name is configured.
            val name = athletes[tid.toString()] ?: "T$tid"
            tagObjs.add(buildTagObj(tid, name, series, crossT, ocs, foul))
        }

        // Helpers for relative times
        fun rel(tAbs: Double?): Double? = if (tAbs != null && gunTs != null) round3(tAbs - gunTs) else null

        // t_start and t_end span every emitted t_rel across all tags; both are null when no tag
        // survives.
        val allTRel = tagObjs.flatMap { t ->
            (t["series"] as? JsonArray)?.mapNotNull { (it as? JsonObject)?.get("t_rel")?.jsonPrimitive?.doubleOrNull } ?: emptyList()
        }
        val tStart = allTRel.minOrNull()
        val tEnd = allTRel.maxOrNull()

        // Build JSON
        val phaseMarkers = JsonObject(mapOf(
            "gun_t_rel" to if (gunTs != null) JsonPrimitive(0.0) else JsonNull,
            "post_end_t_rel" to if (gunTs != null) JsonPrimitive(round3(postRecordS)) else JsonNull,
            "session_start_t_rel" to (rel(meta["start_ts"]?.jsonPrimitive?.doubleOrNull)?.let { JsonPrimitive(it) } ?: JsonNull),
            "session_end_t_rel" to (rel(endTs)?.let { JsonPrimitive(it) } ?: JsonNull),
        ))

        // Sorted by numeric anchor id, and the keys are written as strings.
        val anchorPosJson = JsonObject(anchorPos.toSortedMap().mapKeys { it.key.toString() }
            .mapValues { (_, p) -> xyArray(p) })

        // Echoes the raw config fields alongside the resolved coordinates; the *_xy fields are
        // null if resolution failed.
        val startLineJson = startLineCfg?.let { sc ->
            JsonObject(mapOf(
                "type" to (sc["type"] ?: JsonNull),
                "left" to (sc["left"] ?: JsonNull),
                "right" to (sc["right"] ?: JsonNull),
                "left_xy" to (sl?.let { xyArray(it.first) } ?: JsonNull),
                "right_xy" to (sl?.let { xyArray(it.second) } ?: JsonNull),
            ))
        }

        // Only the fields that belong to the target's type are echoed, plus the resolved xy or
        // null.
        val targetJson = targetCfg?.let { tc ->
            val tg = resolveTarget(tc, anchorPos)
            val fields = mutableMapOf<String, JsonElement>(
                "type" to (tc["type"] ?: JsonNull),
            )
            when (tc["type"]?.jsonPrimitive?.content) {
                "anchor" -> fields["id"] = tc["id"] ?: JsonNull
                "point_uwb" -> { fields["x"] = tc["x"] ?: JsonNull; fields["y"] = tc["y"] ?: JsonNull }
            }
            fields["xy"] = tg?.let { xyArray(it) } ?: JsonNull
            JsonObject(fields)
        }

        val course = JsonObject(mapOf(
            "start_line" to (startLineJson ?: JsonNull),
            "target" to (targetJson ?: JsonNull),
            "anchor_pos" to anchorPosJson,
        ))

        // Sorted by string key, so "10" comes before "2".
        val athletesJson = JsonObject(athletes.toSortedMap().mapValues { JsonPrimitive(it.value) })

        val dataset = JsonObject(mapOf(
            "session_id" to JsonPrimitive(sessionId),
            "source" to JsonPrimitive(src),
            "gun_ts" to (gunTs?.let { JsonPrimitive(it) } ?: JsonNull),
            "t_start" to (tStart?.let { JsonPrimitive(round3(it)) } ?: JsonNull),
            "t_end" to (tEnd?.let { JsonPrimitive(round3(it)) } ?: JsonNull),
            "interp_hz" to JsonPrimitive(INTERP_HZ.toInt()),
            "course" to course,
            "athletes" to athletesJson,
            "tags" to JsonArray(tagObjs),
            "phase_markers" to phaseMarkers,
        ))

        // analysis.json is overwritten on each build, and the caller receives exactly the text
        // that was written.
        val text = appJson.encodeToString(JsonObject.serializer(), dataset)
        File(sessionDir, "analysis.json").writeText(text)
        return text
    }

    // Uses only the first two elements of the array.
    private fun xyArray(p: DoubleArray) = JsonArray(listOf(JsonPrimitive(round3(p[0])), JsonPrimitive(round3(p[1]))))

    // series keeps the computeTagSeries order; cross_t_rel is null when no qualifying crossing was
    // found.
    private fun buildTagObj(tid: Int, name: String, series: List<SeriesPoint>, crossT: Double?, ocs: Boolean, foul: Double): JsonObject {
        val seriesArr = JsonArray(series.map { sp ->
            JsonObject(mapOf(
                "t_rel" to JsonPrimitive(sp.tRel),
                "x" to JsonPrimitive(sp.x),
                "y" to JsonPrimitive(sp.y),
                "sog" to (sp.sog?.let { JsonPrimitive(it) } ?: JsonNull),
                "cog" to (sp.cog?.let { JsonPrimitive(it) } ?: JsonNull),
                "dist" to (sp.dist?.let { JsonPrimitive(it) } ?: JsonNull),
                "vmg" to (sp.vmg?.let { JsonPrimitive(it) } ?: JsonNull),
            ))
        })
        return JsonObject(mapOf(
            "id" to JsonPrimitive(tid),
            "name" to JsonPrimitive(name),
            "series" to seriesArr,
            "cross_t_rel" to (crossT?.let { JsonPrimitive(it) } ?: JsonNull),
            "ocs" to JsonPrimitive(ocs),
            "foul_dist" to JsonPrimitive(foul),
        ))
    }

}
