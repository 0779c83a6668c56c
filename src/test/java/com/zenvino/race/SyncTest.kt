package com.zenvino.race

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import com.zenvino.race.server.AutoSyncJobService
import com.zenvino.race.server.AutoSyncScheduler
import java.io.File
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** J18 cloud sync, against the sync server stand-in (stubs/sync-server) on loopback. */
@RunWith(RobolectricTestRunner::class)
class SyncTest {
    private val token = "tok-${System.nanoTime()}"
    private lateinit var tmp: File
    private lateinit var store: File
    private lateinit var server: Process
    private var url = ""
    private val engine get() = HksiApp.instance.engine

    @Before
    fun setUp() {
        tmp = Files.createTempDirectory("synctest").toFile()
        store = File(tmp, "store")
        val script = File(System.getProperty("user.dir"), "stubs/sync-server/sync_server.py").path
        server = ProcessBuilder("python3", script, "--port", "0", "--root", store.path, "--token", token)
            .redirectError(File(tmp, "server.log")).start()
        val line = server.inputStream.bufferedReader().readLine()
        assertTrue("stand-in said: $line", line != null && line.startsWith("listening on "))
        url = "http://127.0.0.1:${line.removePrefix("listening on ").trim()}/"
        // Saving a config while the app still loads its own would race the scheduler setup.
        runBlocking { withTimeout(10_000) { HksiApp.instance.awaitConfigReady() } }
    }

    @After
    fun tearDown() {
        if (::server.isInitialized) {
            server.destroy()
            if (!server.waitFor(10, TimeUnit.SECONDS)) server.destroyForcibly()
        }
        tmp.deleteRecursively()
    }

    private fun obj(r: Reply): JsonObject = Json.parseToJsonElement(r.body).jsonObject

    private fun saveConfig(tok: String, ns: String = "team-a", to: String = url): Reply =
        http("POST", "/api/sync/config", """{"url":"$to","token":"$tok","namespace":"$ns"}""")

    /** Starts a sync through the routes and returns its report once it has finished. */
    private fun sync(): JsonObject {
        assertTrue(obj(http("POST", "/api/sync/start"))["started"]!!.jsonPrimitive.boolean)
        assertTrue(waitFor(30_000) { !obj(http("GET", "/api/sync/status"))["running"]!!.jsonPrimitive.boolean })
        return obj(http("GET", "/api/sync/status"))["last_report"]!!.jsonObject
    }

    private fun record(wind: Double): String {
        val r = http("POST", "/api/recording/start", """{"wind_speed":$wind,"wind_direction":90,"countdown_s":60}""")
        assertEquals(r.body, 200, r.code)
        assertEquals(200, http("POST", "/api/recording/stop").code)
        return obj(r)["session_id"]!!.jsonPrimitive.content
    }

    /** Relative path -> bytes of every file under [dir]. */
    private fun tree(dir: File): Map<String, List<Byte>> =
        dir.walk().filter { it.isFile }.associate { it.relativeTo(dir).invariantSeparatorsPath to it.readBytes().toList() }

    private fun JsonObject.int(k: String) = this[k]!!.jsonPrimitive.int

    @Test
    fun syncUploadsListsDownloadsAndDeletes() {
        // The namespace is stored trimmed and lowercased; the URL's trailing slash must not give //api.
        val saved = saveConfig(token, " Team-A ")
        assertEquals(saved.body, 200, saved.code)
        assertEquals("team-a", obj(http("GET", "/api/sync/config"))["namespace"]!!.jsonPrimitive.content)

        val s1 = record(3.5)
        val s2 = record(4.0)
        val dump = File(engine.dumpsRoot, "dump_1.csv").apply { parentFile!!.mkdirs(); writeText("tag,ts\n1,2\n") }
        File(engine.dumpsRoot, "dump_2.csv.partial").writeText("mid-stream")

        val first = sync()
        val remote = File(store, "team-a")
        val expected = tree(File(engine.sessionsRoot, s1)).mapKeys { "sessions/$s1/${it.key}" } +
            tree(File(engine.sessionsRoot, s2)).mapKeys { "sessions/$s2/${it.key}" } +
            mapOf("dumps/dump_1.csv" to dump.readBytes().toList())
        assertTrue(first.toString(), first["ok"]!!.jsonPrimitive.boolean)
        // Exactly these, byte for byte: config/.sync.json (the token) and the .partial dump stay local.
        assertEquals(expected, tree(remote))
        assertEquals(expected.size, first.int("uploaded"))

        val second = sync()
        assertEquals(listOf(0, expected.size), listOf(second.int("uploaded"), second.int("skipped")))
        dump.writeText("tag,ts\n1,3\n") // same size, other bytes
        val third = sync()
        assertEquals(listOf(1, expected.size - 1), listOf(third.int("uploaded"), third.int("skipped")))
        assertEquals("tag,ts\n1,3\n", File(remote, "dumps/dump_1.csv").readText())

        val namespaces = obj(http("GET", "/api/sync/remote/namespaces"))["namespaces"]!!.jsonArray
        assertEquals(listOf("team-a"), namespaces.map { it.jsonPrimitive.content })

        // Per session: file count, bytes, newest mtime; newest session first.
        val r1 = File(remote, "sessions/$s1").listFiles()!!.sorted()
        File(remote, "sessions/$s2").listFiles()!!.forEach { it.setLastModified(2_000_000_000L) }
        r1.forEach { it.setLastModified(1_000_000_000L) }
        r1[r1.size / 2].setLastModified(3_000_000_000L) // neither first nor last
        val sessions = obj(http("GET", "/api/sync/remote/sessions"))["sessions"]!!.jsonArray.map { it.jsonObject }
        assertEquals(listOf(s1, s2), sessions.map { it["session_id"]!!.jsonPrimitive.content })
        assertEquals(3_000_000L, sessions[0]["mtime"]!!.jsonPrimitive.long)
        assertEquals(r1.size, sessions[0].int("files"))
        assertEquals(r1.sumOf { it.length() }, sessions[0]["bytes"]!!.jsonPrimitive.long)

        // Delete the local session, then download it back byte for byte.
        val local = File(engine.sessionsRoot, s1)
        val before = tree(local)
        assertEquals(200, http("DELETE", "/api/recordings/$s1").code)
        assertFalse(local.exists())
        val got = http("POST", "/api/sync/remote/download", """{"session_id":"$s1"}""")
        assertEquals(got.body, 200, got.code)
        assertEquals(before, tree(local))
        // A null namespace in the body leaves the ns query parameter in force.
        val before2 = tree(File(engine.sessionsRoot, s2))
        assertEquals(200, http("DELETE", "/api/recordings/$s2").code)
        assertEquals(200, http("POST", "/api/sync/remote/download?ns=team-a", """{"session_id":"$s2","namespace":null}""").code)
        assertEquals(before2, tree(File(engine.sessionsRoot, s2)))

        assertEquals(200, http("DELETE", "/api/sync/remote/sessions/$s1").code)
        assertFalse(File(remote, "sessions/$s1").exists())
        val left = obj(http("GET", "/api/sync/remote/sessions"))["sessions"]!!.jsonArray
        assertEquals(listOf(s2), left.map { it.jsonObject["session_id"]!!.jsonPrimitive.content })
    }

    @Test
    fun refusedConfigAndServerFailures() {
        assertEquals(200, saveConfig(token).code)
        val before = http("GET", "/api/sync/config").body
        // A bad namespace answers 400 and changes nothing, not even the url sent with it.
        assertEquals(400, saveConfig(token, "Bad ns!", "http://127.0.0.1:1/").code)
        assertEquals(before, http("GET", "/api/sync/config").body)

        // Unknown remote sessions fail with the server's refusal rather than answering ok.
        assertEquals(500, http("POST", "/api/sync/remote/download", """{"session_id":"nope"}""").code)
        val del = http("DELETE", "/api/sync/remote/sessions/nope")
        assertEquals(500, del.code)
        assertTrue(del.body, del.body.contains("404"))

        // A wrong token fails, with the server's status in the report and in the listing error.
        assertEquals(200, saveConfig("wrong").code)
        val report = sync()
        assertFalse(report["ok"]!!.jsonPrimitive.boolean)
        assertTrue(report.toString(), report["errors"]!!.jsonArray.any { "401" in it.jsonPrimitive.content })
        val ns = http("GET", "/api/sync/remote/namespaces")
        assertEquals(500, ns.code)
        assertTrue(ns.body, ns.body.contains("401"))
    }

    private fun jobs(): JobScheduler = HksiApp.instance.getSystemService(JobScheduler::class.java)!!

    /** Runs [job] the way Android does: a fresh service, onStartJob, then waits for jobFinished. */
    private fun runJob(job: JobInfo): Boolean {
        val params = JobParameters(null, null, job.id, job.extras, job.transientExtras, null, 0,
            false, false, false, null, null, null)
        val service = Robolectric.buildService(AutoSyncJobService::class.java).create().get()
        assertTrue(service.onStartJob(params))
        assertTrue(waitFor(30_000) { shadowOf(service).isJobFinished })
        return shadowOf(service).isRescheduleNeeded
    }

    private fun jobLog(): List<String> = ShadowLog.getLogsForTag("AutoSyncJobService").map { it.msg }

    @Test
    fun scheduledJobUploadsWhenAllowedAndReportsDisabledWhenNot() {
        File(engine.dumpsRoot, "dump_1.csv").apply { parentFile!!.mkdirs(); writeText("tag,ts\n1,2\n") }
        assertEquals(200, saveConfig(token).code)
        val pending = jobs().allPendingJobs.associateBy { it.id }
        assertEquals(setOf(AutoSyncScheduler.IMMEDIATE_JOB_ID, AutoSyncScheduler.PERIODIC_JOB_ID), pending.keys)
        val immediate = pending.getValue(AutoSyncScheduler.IMMEDIATE_JOB_ID)
        val periodic = pending.getValue(AutoSyncScheduler.PERIODIC_JOB_ID)
        assertTrue(periodic.isPeriodic)

        assertFalse(runJob(immediate))
        assertTrue(File(store, "team-a/dumps/dump_1.csv").isFile)
        assertTrue(jobLog().toString(), jobLog().any { "uploaded=1" in it })

        // A failed immediate run is retried with backoff; a failed periodic one asks for an immediate run.
        assertEquals(200, saveConfig("wrong").code)
        assertTrue(runJob(immediate))
        jobs().cancel(AutoSyncScheduler.IMMEDIATE_JOB_ID)
        assertFalse(runJob(periodic))
        assertNotNull(jobs().getPendingJob(AutoSyncScheduler.IMMEDIATE_JOB_ID))

        // Without a token the jobs are cancelled, and one that runs anyway reports DISABLED with its reason.
        assertEquals(200, saveConfig("").code)
        assertEquals(emptyList<JobInfo>(), jobs().allPendingJobs)
        assertFalse(runJob(immediate))
        assertTrue(jobLog().toString(), jobLog().any { it == "auto sync disabled: sync token is blank" })
    }
}
