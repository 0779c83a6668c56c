/*
 * Robolectric tests of the recording analysis, ranging and replay HTTP routes against a session
 * that session() records from Synth's events at fixed clock times, plus Synth's dump.csv. Expected
 * values come from Synth's path, anchors and per-frame marks (live, outlier, missing), so changing
 * Synth moves them. Several tests rewrite events.jsonl or dump.csv partway through to switch the
 * alignment key or the solver input, and replay state is kept in the app engine between HTTP
 * calls.
 */
package com.zenvino.race

import com.zenvino.race.dataplane.LsCfg
import com.zenvino.race.dataplane.SessionRecorder
import com.zenvino.race.dataplane.Synth
import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.dataplane.models.Target
import com.zenvino.race.dataplane.solveDumpCsv
import com.zenvino.race.util.appJson
import java.io.File
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** J15 analysis, J16 ranging and J17 dump replay on a session holding [Synth]'s dump.csv and events. */
@RunWith(RobolectricTestRunner::class)
class AnalysisRoutesTest {
    /**
     * Used both as the session directory name and in each route path.
     */
    private val id = "S2024-01-01-race1"
    private lateinit var dir: File

    /** Records the session through SessionRecorder as the app does, at fixed clock times, then adds dump.csv. */
    @Before
    fun session() {
        // Launching MainActivity starts the app and its HTTP server, which http() calls; the
        // engine and sessionsRoot are read from HksiApp.instance after it.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val rec = SessionRecorder(HksiApp.instance.engine.sessionsRoot)
        // The clock lambda returns Synth.T0, so the recorded times relative to the gun are the
        // same on every run.
        rec.start(id, windSpeed = 4.0, windDirection = 200.0, countdownS = Synth.GUN, postRecordS = 12.0) { Synth.T0 }
        rec.writeSessionConfig(appJson.encodeToJsonElement(Target.serializer(), Target.Anchor(2)),
            appJson.encodeToJsonElement(StartLine.serializer(), StartLine.Anchors(0, 1)), buildJsonObject { put("3", "Ana") })
        Synth.events().forEach(rec::writeEvent)
        rec.stop { Synth.T0 + 21.0 }
        dir = File(HksiApp.instance.engine.sessionsRoot, id)
        // Written after stop, into the same directory the recorder filled.
        Synth.writeDump(File(dir, "dump.csv"))
    }

    /**
     * Fails with the body as the message when the status differs, then parses the body as a JSON
     * object.
     */
    private fun json(r: Reply, code: Int = 200): JsonObject {
        assertEquals(r.body, code, r.code)
        return appJson.parseToJsonElement(r.body).jsonObject
    }
    /**
     * Reads a JSON array of numbers as a DoubleArray; a missing element fails at the non-null
     * assertion.
     */
    private fun JsonElement?.xy() = this!!.jsonArray.map { it.jsonPrimitive.double }.toDoubleArray()
    private fun JsonObject.num(k: String) = this[k]!!.jsonPrimitive.double

    private fun analyze(body: String) = json(http("POST", "/api/recordings/$id/analyze", body))

    /** Course geometry on the known anchors and line, series on the path, crossing 2 s before the gun, OCS by 2 m. */
    private fun checkAnalysis(a: JsonObject, source: String) {
        assertEquals(source, a["source"]!!.jsonPrimitive.content)
        val course = a["course"]!!.jsonObject
        for (k in 0..3) Synth.assertNear(Synth.ANC[k], course["anchor_pos"]!!.jsonObject["$k"].xy(), 0.2, "$source anchor $k")
        Synth.assertNear(Synth.ANC[0], course["start_line"]!!.jsonObject["left_xy"].xy(), 0.2, "$source line left")
        Synth.assertNear(Synth.ANC[1], course["start_line"]!!.jsonObject["right_xy"].xy(), 0.2, "$source line right")
        Synth.assertNear(Synth.ANC[2], course["target"]!!.jsonObject["xy"].xy(), 0.2, "$source target")
        val tag = a["tags"]!!.jsonArray.single().jsonObject
        assertEquals(Synth.TAG, tag["id"]!!.jsonPrimitive.int)
        assertEquals("Ana", tag["name"]!!.jsonPrimitive.content)
        // Synth's path crosses the line at t = 6 s, so relative to the gun the crossing is at 6 -
        // GUN, within 0.15 s.
        assertEquals(6.0 - Synth.GUN, tag.num("cross_t_rel"), 0.15)
        assertTrue(tag["ocs"]!!.jsonPrimitive.boolean)
        // The expected foul distance is the y coordinate of Synth's path at the gun, the same
        // coordinate each series sample reports as dist.
        assertEquals(Synth.path(Synth.GUN)[1], tag.num("foul_dist"), 0.15)
        val series = tag["series"]!!.jsonArray.map { it.jsonObject }
        // More than 150 samples rules out a truncated series.
        assertTrue(series.size > 150)
        series.forEachIndexed { i, s ->
            val p = Synth.path(Synth.GUN + s.num("t_rel"))
            Synth.assertNear(p, doubleArrayOf(s.num("x"), s.num("y")), Synth.TOL, "$source t_rel ${s.num("t_rel")}")
            assertEquals(p[1], s.num("dist"), Synth.TOL)
            // With a full 1.5 s velocity window: course atan2(0.5, 1) = 26.57°, speed 1.118 m/s =
            // 2.173 kn, 2.156 kn of it towards the target.
            if (i >= 15 && Math.abs(series[i - 15].num("t_rel") - s.num("t_rel") + 1.5) < 1e-6) {
                assertEquals(2.173, s.num("sog"), 0.2)
                assertEquals(26.57, s.num("cog"), 5.0)
                assertEquals(2.156, s.num("vmg"), 0.2)
            }
        }
    }

    /**
     * Counts samples in the 4.45 to 5.95 s window relative to the gun, which holds the burst.
     */
    private fun inBurst(a: JsonObject) = a["tags"]!!.jsonArray.single().jsonObject["series"]!!.jsonArray
        .count { it.jsonObject.num("t_rel") in 4.45..5.95 }

    @Test
    fun analysisFromDumpPostAndEventsMatchesThePathAndLine() {
        val dump = analyze("""{"source":"dump"}""")
        checkAnalysis(dump, "dump")
        // GET analysis must return exactly what the dump analyze call produced.
        assertEquals(dump, json(http("GET", "/api/recordings/$id/analysis")))
        val post = analyze("""{"source":"post","force":true}""")
        checkAnalysis(post, "post")
        // The 1.4 s outlier burst: untuned leaves its grid times out, tuned solves them.
        assertEquals(0, inBurst(dump))
        assertEquals(15, inBurst(post))
        // Events are the third source and must give the same geometry and crossing.
        checkAnalysis(analyze("""{"source":"events","force":true}"""), "events")
    }

    @Test
    fun replayOfTheDumpPlaysTheSolvedPositions() {
        val start = """{"session_id":"$id","source":"%s","speed":1}"""
        val info = json(http("POST", "/api/replay/start", start.format("dump")))
        assertTrue(info["active"]!!.jsonPrimitive.boolean)
        // N frames DT apart span (N - 1) * DT seconds.
        assertEquals((Synth.N - 1) * Synth.DT, info.num("duration_s"), 0.01)
        assertEquals(Synth.GUN - Synth.LAG, info.num("gun_offset_s"), 0.01)
        // Reference solve with useCauchy and looFallback both off; the dump replay must match it
        // frame for frame, with untagged results dropped.
        val solved = solveDumpCsv(File(dir, "dump.csv").path, LsCfg(useCauchy = false, looFallback = false)).filter { it.tag != null }
        val track = json(http("GET", "/api/replay/trajectory"))["tracks"]!!.jsonObject["${Synth.TAG}"]!!.jsonArray
        assertEquals(solved.size, track.size)
        solved.zip(track).forEach { (e, p) ->
            val v = p.jsonArray.map { it.jsonPrimitive.double }
            // Each point is [x, y, t] with t rounded to the millisecond; for example t = 1.23456
            // gives round(1234.56) / 1000 = 1.235.
            assertEquals(listOf(e.tag!![0], e.tag!![1], Math.round(e.t * 1000) / 1000.0), v)
        }
        // seek_gun leaves playback paused at the gun, so the snapshot below shows that instant.
        assertTrue(json(http("POST", "/api/replay/seek_gun"))["paused"]!!.jsonPrimitive.boolean)
        val snap = appJson.parseToJsonElement(runBlocking { HksiApp.instance.engine.currentSnapshot() }).jsonObject
        Synth.assertNear(Synth.path(Synth.GUN), snap["tags"]!!.jsonObject["${Synth.TAG}"]!!.jsonObject["uwb"].xy(), 0.5, "tag at gun")
        for (k in 0..3) Synth.assertNear(Synth.ANC[k], snap["anchors"]!!.jsonObject["$k"]!!.jsonObject["pos"].xy(), 0.2, "anchor $k")
        // Start line and target come back in the session config's shape, with appJson's "type"
        // discriminator.
        assertEquals(appJson.parseToJsonElement("""{"type":"anchors","left":0,"right":1}"""), snap["start_line"])
        assertEquals(appJson.parseToJsonElement("""{"type":"anchor","id":2}"""), snap["target"])
        // source post replays the tuned solve: every frame has a position.
        json(http("POST", "/api/replay/start", start.format("post")))
        // All N frames are present, whereas the dump replay held only the solved frames.
        assertEquals(Synth.N, json(http("GET", "/api/replay/trajectory"))["tracks"]!!.jsonObject["${Synth.TAG}"]!!.jsonArray.size)
        // A device-time dump: the gun is placed through the live frames' a0time.
        Synth.writeDump(File(dir, "dump.csv"), utc = false)
        // The tolerance widens to 0.1 s for the device-time alignment.
        assertEquals(Synth.GUN - Synth.LAG, json(http("POST", "/api/replay/start", start.format("dump"))).num("gun_offset_s"), 0.1)
        assertFalse(json(http("POST", "/api/replay/stop"))["active"]!!.jsonPrimitive.boolean)
    }

    @Test
    fun rangingReportsLiveDumpAndDroppedFramesAndAnchorAvailability() {
        val ks = 0 until Synth.N
        val live = ks.filter(Synth::live)
        // Live frames split into solve failures (outliers), range failures (missing but not
        // outlier) and ok frames, while all N dump frames count, whatever Synth marks them.
        fun check(key: String, lockPct: Double) {
            val r = json(http("GET", "/api/recordings/$id/ranging"))
            assertEquals(key, r["align_key"]!!.jsonPrimitive.content)
            assertEquals(lockPct, r.num("lock_pct"), 0.0)
            val t = r["tags"]!!.jsonArray.single().jsonObject
            assertEquals(Synth.TAG, t["id"]!!.jsonPrimitive.int)
            assertEquals("Ana", t["name"]!!.jsonPrimitive.content)
            assertEquals(live.size, t["live_frames"]!!.jsonPrimitive.int)
            assertEquals(Synth.N, t["dump_frames"]!!.jsonPrimitive.int)
            assertEquals(Synth.N, t["union_frames"]!!.jsonPrimitive.int)
            assertEquals(Synth.N - live.size, t["monitor_drop_frames"]!!.jsonPrimitive.int)
            // Example: with N = 200 and 180 live frames, 100 * 20 / 200 = 10 %.
            assertEquals(100.0 * (Synth.N - live.size) / Synth.N, t.num("monitor_drop_pct"), 1e-9)
            assertEquals(live.count(Synth::outlier), t["solve_fail_frames"]!!.jsonPrimitive.int)
            assertEquals(live.count { !Synth.outlier(it) && Synth.missing(it) }, t["rfail_frames"]!!.jsonPrimitive.int)
            assertEquals(live.count { !Synth.outlier(it) && !Synth.missing(it) }, t["ok_frames"]!!.jsonPrimitive.int)
            val d2 = 100.0 * ks.count { !Synth.missing(it) } / Synth.N
            // Only the third anchor's availability falls, by the frames Synth marks missing.
            assertEquals(listOf(100.0, 100.0, d2, 100.0), t["anchor_avail"]!!.jsonArray.map { it.jsonPrimitive.double })
        }
        // session() recorded locked UTC times, so every live frame aligns on utc and lock_pct is
        // 100.
        check("utc", 100.0)
        // Live frames without a locked UTC time align on a0time.
        File(dir, "events.jsonl").writeText(Synth.events(locked = false).joinToString("\n") { it.toString() } + "\n")
        // With no frame locked, lock_pct drops to 0 while every frame count stays the same.
        check("a0time", 0.0)
        // Columns are found by name: the tag column moved last, and a range row cut short before it is skipped.
        val rows = File(dir, "dump.csv").readLines().map { it.split(",").let { c -> c.drop(1) + c[0] } }
        // Appends a copy of the first range row cut to 8 fields; check expects unchanged counts,
        // so that row must be skipped.
        File(dir, "dump.csv").writeText((rows + listOf(rows.first { it[1] == "range" }.take(8))).joinToString("\n") { it.joinToString(",") } + "\n")
        check("a0time", 0.0)
    }

    @Test
    fun errorPathsAnswerAsTheHandlersSay() {
        val a = "/api/recordings/$id"
        // With dump.csv gone and the session present, dump and post analysis and ranging answer
        // 409, and an unknown source answers 400.
        File(dir, "dump.csv").delete()
        assertEquals(409, http("POST", "$a/analyze", """{"source":"dump"}""").code)
        assertEquals(409, http("POST", "$a/analyze", """{"source":"post"}""").code)
        assertEquals(400, http("POST", "$a/analyze", """{"source":"gps"}""").code)
        assertEquals(404, http("GET", "$a/analysis").code)
        assertEquals(409, http("GET", "$a/ranging").code)
        // Replay from the dump answers 404 without the file.
        assertEquals(404, http("POST", "/api/replay/start", """{"session_id":"$id","source":"dump"}""").code)
        // Without dump.csv and without a source the analysis comes from the events.
        assertEquals("events", analyze("{}")["source"]!!.jsonPrimitive.content)
        // An unknown session id answers 404 on every one of these routes, whatever the source.
        for (r in listOf(http("POST", "/api/recordings/nope/analyze", """{"source":"events"}"""),
                http("GET", "/api/recordings/nope/analysis"), http("GET", "/api/recordings/nope/ranging"),
                http("POST", "/api/replay/start", """{"session_id":"nope"}"""),
                http("POST", "/api/replay/start", """{"session_id":"nope","source":"dump"}"""))) assertEquals(r.body, 404, r.code)
    }
}
