/*
 * Exercises the app's local HTTP and WebSocket routes end to end under Robolectric. Each test
 * boots MainActivity, which brings up HksiApp's server and engine, then calls routes through
 * `http` and checks the replies, the files under engine.sessionsRoot and the /ws snapshots.
 * FakeTags takes over engine.serialWriter: it keeps each downlink line and answers acks through
 * the same path as device lines (feed, then LineParser, then engine.onSerialEvent). Because of
 * this, commands count as acknowledged before the write returns unless a tag is silenced. The
 * helpers at the end are top level so other tests in the package can reuse them.
 */
package com.zenvino.race

import android.view.View
import android.webkit.WebView
import android.widget.TextView
import com.zenvino.race.dataplane.LineParser
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.WebSocket
import java.util.concurrent.CompletionStage
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EngineRoutesTest {
    /**
     * Rebuilt before every test by boot, so each test sees a freshly set-up activity.
     */
    private lateinit var activity: MainActivity
    /**
     * A new FakeTags per test, so its captured lines and dump queue start empty.
     */
    private lateinit var tags: FakeTags
    /**
     * A getter rather than a stored value, so it reads HksiApp.instance again on each access.
     */
    private val engine get() = HksiApp.instance.engine

    @Before
    fun boot() {
        // setup() takes the activity through create, start and resume, so the WebView load and the
        // status line exist before any test body runs.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Its init points engine.serialWriter at the fake, so every downlink line from here on is
        // captured.
        tags = FakeTags()
    }

    /** J1, J4 and issue 7: the page, its assets, the USB status line and the status route. */
    @Test
    fun pageAssetsStatusLineAndStatus() {
        // The server's actual port, reused in the expected WebView URL and the status line's
        // ending.
        val port = HksiApp.instance.server.port
        // Each pair is a path and its expected Content-Type prefix; startsWith allows a charset
        // suffix after the type.
        for ((path, type) in listOf("/" to "text/html", "/analysis" to "text/html",
            "/echarts/echarts.min.js" to "application/javascript", "/leaflet/leaflet.js" to "application/javascript",
            "/leaflet/leaflet.css" to "text/css")) {
            val r = http("GET", path)
            assertEquals(path, 200, r.code)
            assertTrue("$path: ${r.type}", r.type!!.startsWith(type))
            // A body over 100 characters shows that real content came back rather than an empty
            // reply.
            assertTrue(path, r.body.length > 100)
        }
        // Unknown files under the asset prefixes answer 404 instead of falling back to the page.
        assertEquals(404, http("GET", "/echarts/none.js").code)
        assertEquals(404, http("GET", "/leaflet/none.js").code)
        val web = activity.findViewById<WebView>(R.id.web_view)!!
        assertEquals("http://127.0.0.1:$port/", shadowOf(web).lastLoadedUrl)
        val line = activity.findViewById<TextView>(R.id.status_text)!!
        // The status text is set asynchronously, so waitFor polls until the wording appears and
        // the text ends with the port.
        assertTrue(waitFor { line.text.contains("未检测到 USB 设备") && line.text.endsWith("端口 $port") })
        assertEquals(View.VISIBLE, line.visibility)
        // Booleans are compared as "true"/"false" text because .s returns the primitive's content.
        val st = http("GET", "/api/status").j()
        assertEquals(port, st["server_port"].i)
        assertEquals("false", st["usb_connected"].s)
        assertEquals("false", st["recording"]["active"].s)
        assertEquals("false", st["replay"]["active"].s)
        assertEquals("idle", st["dump"]["status"].s)
    }

    /** Issue 3's flow: config through HTTP, a recording fed with device lines, its files, list, CSV and /ws. */
    @Test
    fun recordingEndToEnd() {
        // The athletes POST replies with the merged map, so key "0" reads back as Ann.
        assertEquals("Ann", http("POST", "/api/athletes", """{"0":"Ann"}""").j()["0"].s)
        http("POST", "/api/roster", """[{"name":"Ann","color":"#e00"}]""").ok()
        // An anchors start line names anchors 1 and 2; a later snapshot and config.json read it
        // back.
        http("POST", "/api/start_line", """{"type":"anchors","left":1,"right":2}""").ok()
        http("POST", "/api/target", """{"type":"point_uwb","x":5,"y":20}""").ok()
        val start = http("POST", "/api/recording/start", """{"wind_speed":5.5,"wind_direction":270,
            "countdown_s":60,"post_record_s":30,"imu_record":1,"imu_hz":50,"pos_algo":1}""").ok().j()
        val sid = start["session_id"].s
        assertEquals("countdown", start["phase"].s)
        assertEquals("START", start["tag_cmd"].s)
        // Pushed when set, and again when the recording starts.
        for (t in 0..7) assertEquals(2, tags.count("LINE $t ANCHORS 1,2"))
        // single fails unless tag 0 got exactly one START; the regex shows the imu and algo
        // settings pass through and a numeric session number is appended.
        val startLine = tags.lines.single { it.startsWith("START 0 ") }
        assertTrue(startLine, startLine.matches(Regex("START 0 IMU 1 IMUHZ 50 ALGO 1 SESSION \\d+")))

        WsFrames().use { ws ->
            assertEquals(JsonObject(emptyMap()), ws.next()["tags"])
            feed("""{"type":"anchor","id":1,"seq":5,"dist":[0.0,10.0,12.0]}""")
            feed(tagLine(0, 1, 1.0, 2.0))
            // Snapshots arrive asynchronously, so until skips frames until tag 0 has a uwb
            // position from the fed tag line.
            val snap = ws.until { it["tags"]["0"]["uwb"] != JsonNull }
            assertEquals(listOf(1.0, 2.0), snap["tags"]["0"]["uwb"].doubles)
            // 3.9 is the fixed batt value that tagLine writes.
            assertEquals(3.9, snap["tags"]["0"]["batt"].d, 0.0)
            assertEquals(listOf(0.0, 10.0, 12.0), snap["anchors"]["1"]["dist"].doubles)
            assertEquals("Ann", snap["athletes"]["0"].s)
            assertEquals("#e00", snap["roster"][0]["color"].s)
            assertEquals("anchors", snap["start_line"]["type"].s)
            assertEquals(20.0, snap["target"]["y"].d, 0.0)
            assertEquals(sid, snap["recording"]["session_id"].s)
            assertEquals("countdown", snap["recording"]["phase"].s)
            // Both the anchor line and the tag line count as events even though the phase is still
            // countdown.
            assertEquals(2, snap["recording"]["event_count"].i)
            // Tag 7 is not pending and has rec 1 because FakeTags acked START with rec 1.
            assertEquals("false", snap["tag_log"]["7"]["pending"].s)
            assertEquals(1, snap["tag_log"]["7"]["rec"].i)
            // 6 is the code FakeTags acks for a LINE whose third word is not LEFT, here ANCHORS.
            assertEquals(6, snap["config_log"]["7"]["cmd"].i)
            assertEquals("false", snap["config_log"]["7"]["pending"].s)
        }

        val meta = http("POST", "/api/recording/stop").ok().j()
        assertEquals(2, meta["event_count"].i)
        // Stop sends one STOP per tag; tag 3 is checked here.
        assertEquals(1, tags.count("STOP 3"))
        val dir = File(engine.sessionsRoot, sid)
        // events.jsonl holds one JSON object per line, in the order the lines were fed.
        val events = File(dir, "events.jsonl").readLines().map { json(it) }
        assertEquals(listOf("anchor", "tag"), events.map { it["type"].s })
        assertEquals(listOf(1.0, 2.0), events[1]["uwb"].doubles)
        val onDisk = json(File(dir, "meta.json").readText())
        // The meta returned by stop equals the parsed meta.json.
        assertEquals(meta, onDisk)
        assertEquals(5.5, onDisk["wind_speed"].d, 0.0)
        assertEquals(270.0, onDisk["wind_direction"].d, 0.0)
        // Only tag 0 sent a tag line, so tag_ids lists just 0; the anchor line adds no id.
        assertEquals(listOf(0.0), onDisk["tag_ids"].doubles)
        // session_id_num matches the number sent in the START line, which ties the tags' logs to
        // this session.
        assertEquals(startLine.substringAfter("SESSION "), onDisk["session_id_num"].s)
        // config.json captures the athletes, roster, start line and target in force at start.
        val cfg = json(File(dir, "config.json").readText())
        assertEquals("Ann", cfg["athletes"]["0"].s)
        assertEquals("Ann", cfg["roster"][0]["name"].s)
        assertEquals(2, cfg["start_line"]["right"].i)
        assertEquals("point_uwb", cfg["target"]["type"].s)
        val listed = http("GET", "/api/recordings").j().jsonArray.single { it["session_id"].s == sid }
        assertEquals(2, listed["event_count"].i)
        val csv = http("GET", "/api/recordings/$sid/csv").ok()
        assertTrue(csv.type!!.startsWith("text/csv"))
        // Rows end in CRLF; trimEnd drops the final break, so the split gives a header plus one
        // row per event.
        val rows = csv.body.trimEnd().split("\r\n").map { it.split(",") }
        val cols = rows[0]
        assertEquals(3, rows.size)
        // Zipping the header with the tag row maps columns by name: the name is resolved through
        // athletes, and the wind values from meta repeat on each row.
        val tagRow = cols.zip(rows[2]).toMap()
        assertEquals(listOf("tag", "Ann", "1.0", "2.0", "3.9", "5.5", "270.0"),
            listOf("type", "name", "uwb_x", "uwb_y", "batt_v", "wind_speed", "wind_direction").map { tagRow[it] })
        // anchor_d indexes are zero-based: dist [0.0, 10.0, 12.0] puts 12.0 in anchor_d2.
        assertEquals("12.0", cols.zip(rows[1]).toMap()["anchor_d2"])
        assertEquals(404, http("GET", "/api/recordings/none/csv").code)
    }

    /** J5–J8: merges and clears, the 400s that keep the old value, and the config read back at start. */
    @Test
    fun configRoutesValidateClearAndPersist() {
        http("POST", "/api/athletes", """{"0":"Ann","1":"Bob","2":"Cy"}""").ok()
        // A null value removes key 1 and a blank name removes key 2; the reply is the merged
        // result.
        assertEquals("""{"0":"Ann"}""", http("POST", "/api/athletes", """{"1":null,"2":" "}""").ok().body)
        assertEquals("""{"0":"Ann"}""", http("GET", "/api/athletes").body)

        // The roster must be a JSON array, and each entry needs a color.
        assertEquals(400, http("POST", "/api/roster", """{"name":"A","color":"#f00"}""").code)
        assertEquals(400, http("POST", "/api/roster", """[{"name":"A"}]""").code)
        // Entries whose name is blank are dropped instead of rejected.
        val roster = http("POST", "/api/roster", """[{"name":"A","color":"#f00"},{"name":" ","color":"#0f0"}]""").ok()
        assertEquals("""[{"name":"A","color":"#f00"}]""", roster.body)
        assertEquals(roster.body, http("GET", "/api/roster").body)

        val pts = """{"type":"points_uwb","left":[0.0,0.0],"right":[10.0,0.0]}"""
        http("POST", "/api/start_line", pts).ok()
        // A points_uwb start line goes out as LEFT/RIGHT coordinates, once per tag; tag 7 is
        // checked.
        assertEquals(1, tags.count("LINE 7 LEFT 0.0,0.0 RIGHT 10.0,0.0"))
        // 5 is the code FakeTags acks for a LINE whose third word is LEFT.
        assertEquals(5, snapshot()["config_log"]["7"]["cmd"].i)
        // Rejected in turn: a fractional anchor id, a point with one coordinate, an unknown type,
        // and a missing type. The GET afterwards shows the stored value is unchanged.
        for (bad in listOf("""{"type":"anchors","left":1.5,"right":2}""", """{"type":"points_uwb","left":[0,0],"right":[5]}""",
            """{"type":"line"}""", """{"left":1,"right":2}""")) assertEquals(bad, 400, http("POST", "/api/start_line", bad).code)
        assertEquals(json(pts), http("GET", "/api/start_line").j())

        http("POST", "/api/target", """{"type":"anchor","id":3}""").ok()
        // Rejected in turn: a fractional anchor id, a point without y, and an unknown type.
        for (bad in listOf("""{"type":"anchor","id":2.5}""", """{"type":"point_uwb","x":1}""", """{"type":"gate"}"""))
            assertEquals(bad, 400, http("POST", "/api/target", bad).code)
        assertEquals(3, http("GET", "/api/target").j()["id"].i)

        // What was stored comes back when the engine loads its config, as at the app's start.
        runBlocking {
            // Clears every config field in memory so that only what loadConfig reads back can
            // satisfy the GETs below.
            engine.state.target = null; engine.state.startLine = null; engine.state.roster = emptyList()
            engine.state.setAthletes(emptyMap())
            engine.loadConfig()
        }
        assertEquals(3, http("GET", "/api/target").j()["id"].i)
        assertEquals(json(pts), http("GET", "/api/start_line").j())
        assertEquals(roster.body, http("GET", "/api/roster").body)
        assertEquals("""{"0":"Ann"}""", http("GET", "/api/athletes").body)

        // A POST with no body clears the value and replies with JSON null; reloading shows the
        // clear was stored too.
        assertEquals("null", http("POST", "/api/start_line").ok().body)
        assertEquals("null", http("POST", "/api/target").ok().body)
        runBlocking { engine.loadConfig() }
        assertEquals("null", http("GET", "/api/start_line").body)
        assertEquals("null", http("GET", "/api/target").body)
    }

    /** J9, J10: start's 400s, countdown then post, the timer ending the recording, and list/delete rules. */
    @Test
    fun recordingPhasesTimerEndAndSessions() {
        // Rejected in turn: an empty body, a missing speed, a negative speed, a missing direction,
        // a direction of 361, and a negative countdown or post time.
        for (bad in listOf("", """{"wind_direction":90}""", """{"wind_speed":-1,"wind_direction":90}""",
            """{"wind_speed":3}""", """{"wind_speed":3,"wind_direction":361}""",
            """{"wind_speed":3,"wind_direction":90,"countdown_s":-1}""",
            """{"wind_speed":3,"wind_direction":90,"post_record_s":-1}"""))
            assertEquals(bad, 400, http("POST", "/api/recording/start", bad).code)
        assertEquals("false", http("GET", "/api/recording").j()["active"].s)
        // With no recording active, stop answers 400.
        assertEquals(400, http("POST", "/api/recording/stop").code)

        val start = http("POST", "/api/recording/start",
            """{"wind_speed":3,"wind_direction":90,"countdown_s":1,"post_record_s":2}""").ok().j()
        val sid = start["session_id"].s
        assertEquals(sid, http("GET", "/api/recording").j()["session_id"].s)
        assertEquals("countdown", start["phase"].s)
        // post_remain_s starts at post_record_s and only counts down after the countdown ends.
        assertEquals(2.0, start["post_remain_s"].d, 0.0)
        // Collects the phase of each snapshot; distinct below reduces the repeats to the order of
        // transitions.
        val phases = mutableListOf(start["phase"].s)
        // The 1 Hz timer moves the page's clock over /ws, and ends the recording once post_record_s has run after the gun.
        WsFrames().use { ws ->
            ws.until(20_000) { it["recording"]["phase"].s.also { p -> phases += p } == "idle" }
        }
        assertEquals(listOf("countdown", "post", "idle"), phases.distinct())
        // The duration covers the 1 s countdown plus the 2 s post phase, so it is at least 3 s.
        assertTrue(json(File(engine.sessionsRoot, "$sid/meta.json").readText())["duration_s"].d >= 3.0)
        // The timer's stop also sends STOP to the tags, asynchronously, hence waitFor.
        assertTrue(waitFor { tags.count("STOP 7") == 1 })

        // Newest first, also past race9 of a day.
        val race9 = sid.replace(Regex("\\d+$"), "9")
        record(race9, emptyList())
        val race10 = http("POST", "/api/recording/start", """{"wind_speed":3,"wind_direction":90}""").ok().j()["session_id"].s
        // The next automatic id takes the number after 9, and the listing puts 10 ahead of 9,
        // which plain string order would not.
        assertEquals(sid.replace(Regex("\\d+$"), "10"), race10)
        assertEquals(listOf(race10, race9, sid), http("GET", "/api/recordings").j().jsonArray.map { it["session_id"].s })
        // Deleting the recording still active is refused, as are an encoded trailing slash and an
        // unknown id.
        assertEquals(400, http("DELETE", "/api/recordings/$race10").code)
        assertEquals(400, http("DELETE", "/api/recordings/$race10%2F").code)
        assertEquals(400, http("DELETE", "/api/recordings/none").code)
        assertEquals(sid, http("DELETE", "/api/recordings/$sid").ok().j()["deleted"].s)
        assertFalse(File(engine.sessionsRoot, sid).exists())
        assertEquals(listOf(race10, race9), http("GET", "/api/recordings").j().jsonArray.map { it["session_id"].s })
        assertEquals(404, http("GET", "/api/recordings/$sid/csv").code)
        // Ends race10's recording so no recording stays active.
        http("POST", "/api/recording/stop").ok()
    }

    /** J12: START/STOP/ERASE to every tag, pending until acked, START resent to a silent tag a bounded number of times. */
    @Test
    fun tagLoggingWithAcks() {
        // Tag 7 gets no acks from FakeTags.
        tags.silent = setOf(7)
        // imu_record 5 goes out as IMU 1 and imu_hz -10 as IMUHZ 0, per the expected START lines.
        val r = http("POST", "/api/log/start", """{"imu_record":5,"imu_hz":-10,"pos_algo":1}""").ok().j()
        assertEquals((0..7).toList(), r["tags"].doubles.map { it.toInt() })
        assertEquals(1, tags.count("START 0 IMU 1 IMUHZ 0 ALGO 1"))
        // The silent tag got START three times by the time the route replied: the first send plus
        // two resends.
        assertEquals(3, tags.count("START 7 IMU 1 IMUHZ 0 ALGO 1"))
        var log = snapshot()["tag_log"]
        assertEquals("false", log["0"]["pending"].s)
        assertEquals(1, log["0"]["rec"].i)
        assertEquals("true", log["7"]["pending"].s)
        // A START ack with rec 1 from tag 7 clears its pending flag.
        feed(ack(7, 1))
        assertEquals("false", snapshot()["tag_log"]["7"]["pending"].s)

        tags.silent = emptySet()
        assertEquals("STOP", http("POST", "/api/log/stop").ok().j()["cmd"].s)
        log = snapshot()["tag_log"]
        for (t in 0..7) {
            assertEquals(1, tags.count("STOP $t"))
            // After the STOP ack, each tag's log shows cmd 2 and rec 0.
            assertEquals(2, log["$t"]["cmd"].i)
            assertEquals(0, log["$t"]["rec"].i)
        }
        assertEquals("ERASE", http("POST", "/api/log/erase").ok().j()["cmd"].s)
        // ERASE goes to tags 0..7 in order, once each.
        assertEquals((0..7).map { "ERASE $it" }, tags.lines.filter { it.startsWith("ERASE") })
        assertEquals(3, snapshot()["tag_log"]["5"]["cmd"].i)
    }

    /** J13, J14: dump all, retry, files, session dump with a tag left to the watchdog, and their 400/404/409 replies. */
    @Test
    fun dumpRoutes() {
        // A session with one tag line and no dump yet.
        val sid = record(null, listOf(0.0 to tagLine(0, 1, 1.0, 2.0)))["session_id"].s
        // Retry needs a tag, and 99 is outside the tags 0..7.
        assertEquals(400, http("POST", "/api/dump/retry", "{}").code)
        assertEquals(400, http("POST", "/api/dump/retry", """{"tag":99}""").code)
        // Before any dump, the merged file, per-tag file and session dump file all answer 404.
        for (p in listOf("/api/dump/file", "/api/dump/3/file", "/api/dump/x/file", "/api/recordings/$sid/dump/file"))
            assertEquals(p, 404, http("GET", p).code)

        http("POST", "/api/dump", "{}").ok()
        // peek leaves the DUMP line in the queue for answerDumps to consume.
        assertEquals("DUMP 0", tags.dumps.peek())
        // While a dump runs, starting another dump or a retry answers 409.
        assertEquals(409, http("POST", "/api/dump", "{}").code)
        assertEquals(409, http("POST", "/api/dump/retry", """{"tag":1}""").code)
        assertEquals(409, http("POST", "/api/recordings/$sid/dump", "{}").code)
        tags.answerDumps()
        val st = http("GET", "/api/status").j()["dump"]
        assertEquals("done", st["status"].s)
        assertEquals((0..7).map { it.toDouble() }, st["succeeded"].doubles)
        val merged = http("GET", "/api/dump/file").ok()
        assertTrue(merged.type!!.startsWith("text/csv"))
        // The merged CSV has a header plus one row per tag, so 9 lines.
        assertEquals(9, merged.body.trimEnd().lines().size)
        // The per-tag row carries tag 3 and the timestamp 1000 + 3 that answerDumps wrote.
        assertTrue(http("GET", "/api/dump/3/file").ok().body.lines()[1].startsWith("3,0,range,1003,"))
        assertEquals("true", http("POST", "/api/dump/retry", """{"tag":3}""").ok().j()["ok"].s)
        assertTrue(tags.dumps.peek()!!.startsWith("DUMP 3"))
        tags.answerDumps()

        assertEquals(409, http("POST", "/api/recordings/none/dump", "{}").code)
        val before = http("GET", "/api/recordings/$sid/dump/status").ok().j()
        assertEquals("false", before["has_dump"].s)
        // dump_complete is JSON null until a session dump has run.
        assertEquals(JsonNull, before["dump_complete"])
        val num = json(File(engine.sessionsRoot, "$sid/meta.json").readText())["session_id_num"].s
        // resume is false as the session has no earlier dump, and the DUMP line carries the
        // session's number.
        assertEquals("false", http("POST", "/api/recordings/$sid/dump", "{}").ok().j()["resume"].s)
        assertEquals("DUMP 0 SESSION $num", tags.dumps.peek())
        // Tag 7 never answers, so the dump can only end when the engine gives up on it.
        tags.answerDumps(skip = setOf(7))
        lateinit var after: JsonElement
        assertTrue(waitFor { http("GET", "/api/recordings/$sid/dump/status").ok().j().also { after = it }["dump_complete"] != JsonNull })
        assertEquals("true", after["has_dump"].s)
        assertEquals("false", after["dump_complete"].s)
        assertEquals((0..6).map { it.toDouble() }, after["dumped_tags"].doubles)
        assertEquals(listOf(7.0), after["dump_failed_tags"].doubles)
        // Header plus rows for tags 0..6.
        assertEquals(8, http("GET", "/api/recordings/$sid/dump/file").ok().body.trimEnd().lines().size)
        assertEquals("true", http("GET", "/api/recordings").j()[0]["has_dump"].s)
        // Retrying the failed tag stays bound to the session and completes its dump.
        http("POST", "/api/dump/retry", """{"tag":7}""").ok()
        assertEquals("DUMP 7 SESSION $num", tags.dumps.peek())
        tags.answerDumps()
        assertTrue(waitFor { http("GET", "/api/recordings/$sid/dump/status").j()["dump_complete"].s == "true" })
        // Once tag 7 is dumped the session file has all eight tag rows.
        assertEquals(9, http("GET", "/api/recordings/$sid/dump/file").ok().body.trimEnd().lines().size)
    }

    /** J17: replay of a recorded session from its events, its controls, and their 400/404/409 replies. */
    @Test
    fun replayRoutes() {
        http("POST", "/api/athletes", """{"0":"Ann"}""").ok()
        http("POST", "/api/target", """{"type":"anchor","id":1}""").ok()
        // Three positions of tag 0 at 0, 10 and 20 s after start_ts.
        val sid = record(null, listOf(0.0 to tagLine(0, 1, 0.0, 0.0), 10.0 to tagLine(0, 2, 10.0, 0.0),
            20.0 to tagLine(0, 3, 20.0, 0.0)))["session_id"].s
        // Changed after recording, so the snapshots show which athletes replay uses and what comes
        // back after stop.
        http("POST", "/api/athletes", """{"0":"Zed"}""").ok()
        // With no replay active, each control answers 400 and seek_gun 409. Start answers 400
        // without a session_id, 404 for an unknown session, and 404 for source dump since this
        // session has no dump.
        for ((p, body, code) in listOf(Triple("pause", "{}", 400), Triple("resume", "{}", 400), Triple("seek", "{}", 400),
            Triple("seek", """{"position_s":1}""", 400), Triple("speed", "{}", 400), Triple("speed", """{"speed":2}""", 400),
            Triple("seek_gun", "{}", 409), Triple("start", "{}", 400), Triple("start", """{"session_id":"none"}""", 404),
            Triple("start", """{"session_id":"$sid","source":"dump"}""", 404)))
            assertEquals(p + body, code, http("POST", "/api/replay/$p", body).code)
        assertEquals(409, http("GET", "/api/replay/trajectory").code)

        val info = http("POST", "/api/replay/start", """{"session_id":"$sid","source":"events","speed":1}""").ok().j()
        assertEquals("true", info["active"].s)
        // The duration spans the first to last event, 20 s; gun_offset_s equals record's 5 s
        // countdown.
        assertEquals(20.0, info["duration_s"].d, 0.0)
        assertEquals(5.0, info["gun_offset_s"].d, 0.01)
        assertEquals("true", info["has_target"].s)
        assertEquals(sid, http("GET", "/api/replay").j()["session_id"].s)
        val tr = http("GET", "/api/replay/trajectory").ok().j()
        assertEquals(sid, tr["session_id"].s)
        // The third element of each track point is its time, matching the fed offsets.
        assertEquals(listOf(0.0, 10.0, 20.0), tr["tracks"]["0"].jsonArray.map { it[2].d })
        // During replay the snapshot shows the recording's athletes, not the current Zed.
        assertEquals("Ann", snapshot()["athletes"]["0"].s)

        assertEquals("true", http("POST", "/api/replay/pause").ok().j()["paused"].s)
        // A second pause, like a second resume below, answers 400.
        assertEquals(400, http("POST", "/api/replay/pause").code)
        assertEquals(12.0, http("POST", "/api/replay/seek", """{"position_s":12}""").ok().j()["position_s"].d, 0.0)
        // Seeking to 12 s shows the last position at or before it, the one at 10 s.
        assertEquals(listOf(10.0, 0.0), snapshot()["tags"]["0"]["uwb"].doubles)
        assertEquals("false", http("POST", "/api/replay/resume").ok().j()["paused"].s)
        assertEquals(400, http("POST", "/api/replay/resume").code)
        assertEquals(4.0, http("POST", "/api/replay/speed", """{"speed":4}""").ok().j()["speed"].d, 0.0)
        // Seeking to the gun pauses playback at about the 5 s offset.
        val gun = http("POST", "/api/replay/seek_gun").ok().j()
        assertEquals("true", gun["paused"].s)
        assertEquals(5.0, gun["position_s"].d, 0.5)
        assertEquals("false", http("POST", "/api/replay/stop").ok().j()["active"].s)
        // Stopping restores the live config, so Zed is back.
        assertEquals("Zed", snapshot()["athletes"]["0"].s)
        assertEquals(409, http("GET", "/api/replay/trajectory").code)
    }
}

// ---- helpers (also used by DownloadListenerTest) ----

fun json(s: String): JsonElement = Json.parseToJsonElement(s)
fun Reply.j() = json(body)
/**
 * Fails with the body as message on any status but 200, and returns the reply for chaining.
 */
fun Reply.ok(): Reply = also { assertEquals(body, 200, code) }
/**
 * A missing key or a non-object gives JsonNull instead of throwing, so chains like st["a"]["b"]
 * reach JsonNull and .s gives "null".
 */
operator fun JsonElement.get(k: String): JsonElement = (this as? JsonObject)?.get(k) ?: JsonNull
operator fun JsonElement.get(i: Int): JsonElement = jsonArray[i]
/**
 * Strings come back unquoted and booleans as "true"/"false".
 */
val JsonElement.s get() = jsonPrimitive.content
val JsonElement.d get() = jsonPrimitive.double
/**
 * Parses the text with toInt, so a value written as 2.0 would throw.
 */
val JsonElement.i get() = jsonPrimitive.content.toInt()
val JsonElement.doubles get() = jsonArray.map { it.d }

/**
 * dist and batt are fixed, so tests can expect batt 3.9 and known anchor distances.
 */
fun tagLine(id: Int, seq: Int, x: Double, y: Double) =
    """{"type":"tag","id":$id,"seq":$seq,"uwb":[$x,$y],"dist":[3.0,4.0,5.0],"batt":3.9}"""

/**
 * Codes below 5 carry rec, 1 for START and 0 otherwise; LINE acks (5, 6) omit it. ack(7, 1) ends
 * with "status":0,"rec":1}.
 */
fun ack(tag: Int, cmd: Int) =
    """{"type":"cmd_ack","id":$tag,"cmd":$cmd,"seq":1,"status":0${if (cmd < 5) ",\"rec\":${if (cmd == 1) 1 else 0}" else ""}}"""

/** Feeds one device line as the USB link does: LineParser, then the engine's onSerialEvent; [at] fixes the parser's clock. */
fun feed(line: String, at: Double? = null) = runBlocking {
    val engine = HksiApp.instance.engine
    // With at given, the parser's clock is a lambda returning at, so the event gets that time.
    val event = if (at == null) LineParser().parse(line, engine.state) else LineParser().parse(line, engine.state) { at }
    // A line the parser turns into null is dropped.
    event?.let { engine.onSerialEvent(it) }
}

/** The tags at the far end of the serial link: keep every downlink line, ack START/STOP/ERASE/LINE
 *  (except from [silent] tags) and queue DUMP lines for [answerDumps]. */
class FakeTags(@Volatile var silent: Set<Int> = emptySet()) {
    /**
     * A copy-on-write list lets the test thread read while engine threads, such as the timer's
     * STOP, append.
     */
    val lines = CopyOnWriteArrayList<String>()
    /**
     * Holds every line that is not an acked command, such as DUMP, for answerDumps to take.
     */
    val dumps = LinkedBlockingQueue<String>()

    init {
        HksiApp.instance.engine.serialWriter = { line ->
            lines += line
            val w = line.split(" ")
            val cmd = mapOf("START" to 1, "STOP" to 2, "ERASE" to 3)[w[0]] ?: if (w[0] == "LINE") (if (w[2] == "LEFT") 5 else 6) else null
            if (cmd == null) dumps += line else if (w[1].toInt() !in silent) feed(ack(w[1].toInt(), cmd))
        }
    }

    /**
     * "STOP 3" matches "STOP 3" itself and lines beginning "STOP 3 ", but not "STOP 30".
     */
    fun count(line: String) = lines.count { it == line || it.startsWith("$line ") }

    /** Answers each DUMP with one final chunk of one range record, except for [skip] tags, until the dump is done. */
    fun answerDumps(skip: Set<Int> = emptySet()) {
        // 30 s deadline; an assertion fails if the dump has not finished by then.
        val end = System.currentTimeMillis() + 30_000
        while (http("GET", "/api/status").j()["dump"]["status"].s != "done") {
            assertTrue("dump did not finish", System.currentTimeMillis() < end)
            // Waits up to 100 ms and reads the tag id from the DUMP line's second word; with
            // nothing queued it rechecks the status.
            val t = dumps.poll(100, TimeUnit.MILLISECONDS)?.split(" ")?.get(1)?.toInt() ?: continue
            // last 1 and total 1 make this the only chunk; replace joins the raw string into a
            // single device line.
            if (t !in skip) feed("""{"type":"dump","id":$t,"off":0,"next":52,"total":1,"last":1,
                "recs":[{"t":"range","ts":${1000 + t},"d":[1.5,2.5,3.5,4.5]}]}""".replace("\n", ""))
        }
    }
}

/** Records a session through the routes (countdown 5 s, post 60 s), feeding [events] at start_ts + offset; returns its meta. */
fun record(id: String?, events: List<Pair<Double, String>>): JsonElement {
    // An id, when given, is sent as session_id; otherwise the server picks one.
    val body = """{"wind_speed":4,"wind_direction":180,"countdown_s":5,"post_record_s":60${id?.let { ",\"session_id\":\"$it\"" } ?: ""}}"""
    // start_ts from the reply is the base for the clock offsets of the fed lines.
    val t0 = http("POST", "/api/recording/start", body).ok().j()["start_ts"].d
    for ((dt, line) in events) feed(line, t0 + dt)
    return http("POST", "/api/recording/stop").ok().j()
}

/** The /ws stream of state snapshots, read through the JDK's WebSocket client. */
class WsFrames : WebSocket.Listener, AutoCloseable {
    private val frames = LinkedBlockingQueue<JsonElement>()
    /**
     * Collects a message's fragments until the one marked last.
     */
    private val buf = StringBuilder()
    /**
     * Connects with this object as listener, waiting up to 10 s.
     */
    private val ws = HttpClient.newHttpClient().newWebSocketBuilder()
        .buildAsync(URI("ws://127.0.0.1:${HksiApp.instance.server.port}/ws"), this).get(10, TimeUnit.SECONDS)

    override fun onText(webSocket: WebSocket, data: CharSequence, last: Boolean): CompletionStage<*>? {
        buf.append(data)
        if (last) { frames += json(buf.toString()); buf.setLength(0) }
        // The JDK client delivers no further message until more are requested.
        webSocket.request(1)
        // buf has copied the data, so returning null lets the client reuse it at once.
        return null
    }

    /**
     * Waits up to 10 s for the next complete snapshot.
     */
    fun next(): JsonElement = frames.poll(10, TimeUnit.SECONDS) ?: error("no snapshot within 10 s")

    /**
     * Discards frames that fail cond and polls in 100 ms steps so the deadline is checked.
     */
    fun until(ms: Long = 10_000, cond: (JsonElement) -> Boolean): JsonElement {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) frames.poll(100, TimeUnit.MILLISECONDS)?.let { if (cond(it)) return it }
        error("no matching snapshot within $ms ms")
    }

    /**
     * abort drops the connection at once, without a closing handshake.
     */
    override fun close() { ws.abort() }
}

/** The first snapshot a /ws client gets. */
fun snapshot(): JsonElement = WsFrames().use { it.next() }
