/*
 * Drives the app's USB serial path end to end under Robolectric, with each test acting as the
 * ESP32's side of the shadow connection. launch registers the CDC-ACM device (or leaves it out)
 * and builds MainActivity. runStartedService then runs the service the activity asked for,
 * captures the opened connection through RecordingUsbManager, and starts a daemon thread that
 * copies everything the app writes into downlink. nextLine reads that text through a cursor,
 * writeIncomingData feeds device bytes in, and results are checked through HTTP, engine state and
 * the status TextView. launch must come before runStartedService, and stop ends the drain thread
 * before destroying the services and the activity.
 */
package com.zenvino.race.usb

import android.content.Intent
import android.hardware.usb.UsbManager
import android.os.Looper
import android.widget.TextView
import com.zenvino.race.HksiApp
import com.zenvino.race.MainActivity
import com.zenvino.race.R
import com.zenvino.race.RecordingUsbManager
import com.zenvino.race.cdcAcmDevice
import com.zenvino.race.http
import com.zenvino.race.waitFor
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.CRC32
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowUsbDeviceConnection

/** The USB serial link (issue 5): the test is the device's side of the shadow USB connection. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class UsbLinkTest {
    private val app by lazy { RuntimeEnvironment.getApplication() }
    private val usb by lazy { app.getSystemService(UsbManager::class.java)!! }
    /**
     * A getter, so the engine is looked up through HksiApp.instance on each use rather than
     * captured once.
     */
    private val engine get() = HksiApp.instance.engine
    private val device = cdcAcmDevice()
    private lateinit var activity: ActivityController<MainActivity>
    private val services = ArrayList<ServiceController<UsbSerialService>>()
    /**
     * A StringBuffer because the drain thread appends to it while the test thread reads it in
     * nextLine.
     */
    private val downlink = StringBuffer()
    /**
     * Index into downlink's complete lines; nextLine has already consumed or passed over every
     * line before it.
     */
    private var cursor = 0
    /**
     * Cleared in stop so the drain loop started by runStartedService exits; volatile because that
     * loop reads it on its own thread.
     */
    @Volatile private var draining = true

    /**
     * Reset so a connection left over from an earlier test is never taken for this test's
     * connection.
     */
    @Before fun clear() { RecordingUsbManager.opened = null }

    @After fun stop() {
        draining = false
        // runCatching lets the remaining services and the activity still be torn down if one
        // destroy throws.
        services.forEach { runCatching { it.destroy() } }
        if (::activity.isInitialized) activity.pause().stop().destroy()
    }

    private fun launch(permission: Boolean?) {
        // null leaves the device unregistered, so the app sees no USB device at all; true or false
        // registers it with that permission state.
        if (permission != null) shadowOf(usb).addOrUpdateUsbDevice(device, permission)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Runs the service MainActivity asked Android to start; returns the device's side of the link. */
    private fun runStartedService(): ShadowUsbDeviceConnection {
        // Takes the intent off the shadow application's started-service queue, so each call
        // consumes one start request.
        val start = shadowOf(app).nextStartedService ?: throw AssertionError("MainActivity started no service")
        assertEquals(UsbSerialService.ACTION_START_USB, start.action)
        // Cleared before create so that the connection read below is the one this service opened.
        RecordingUsbManager.opened = null
        services += Robolectric.buildService(UsbSerialService::class.java, start).create().startCommand(0, 1)
        val link = shadowOf(RecordingUsbManager.opened ?: throw AssertionError("no USB connection opened"))
        assertTrue(engine.usbConnected)
        val out = link.outgoingDataStream
        // Polls, so a downlink line is seen at once rather than after the pipe's 1 s wait.
        thread(isDaemon = true) {
            val buf = ByteArray(1024)
            // Reads only what available() reports and otherwise sleeps 5 ms; any exception ends
            // the thread.
            while (draining) runCatching {
                if (out.available() > 0) downlink.append(String(buf, 0, out.read(buf))) else Thread.sleep(5)
            }.onFailure { return@thread }
        }
        return link
    }

    /** The next command line the app wrote that starts with [prefix]. */
    private fun nextLine(prefix: String, timeoutMs: Long = 8_000): String {
        var found: String? = null
        waitFor(timeoutMs) {
            // dropLast(1) removes the text after the last newline, which is either empty or a line
            // still being written, so a partial command is never matched.
            val lines = downlink.toString().split('\n').dropLast(1)
            // The search starts at the cursor, and non-matching lines before the match are passed
            // over for good. For example, with lines "A", "B", "DUMP 1" and cursor 0,
            // nextLine("DUMP") returns "DUMP 1" and sets cursor to 3.
            val i = (cursor until lines.size).firstOrNull { lines[it].startsWith(prefix) }
            if (i != null) { cursor = i + 1; found = lines[i] }
            found != null
        }
        return found ?: throw AssertionError("no '$prefix' line in: $downlink")
    }

    /** The status line after one more second of the main looper. */
    private fun status(): String {
        // Advancing the looper by one second lets the activity's status update run before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return activity.get().findViewById<TextView>(R.id.status_text)!!.text.toString()
    }

    private fun assertStatus(part: String) = status().let { assertTrue(it, it.contains(part)) }

    private fun json(body: String): JsonObject = Json.parseToJsonElement(body).jsonObject
    private fun dumpStatus() = json(http("GET", "/api/status").body)["dump"]!!.jsonObject

    // A range record of DumpCollector's byte protocol.
    private fun range(ts: Long, a0: Long, vararg f: Float): ByteArray = ByteBuffer.allocate(52).order(ByteOrder.LITTLE_ENDIAN)
        .put(2).put(0).putShort(32).putLong(ts).putInt(a0.toInt()).putInt(0).apply { f.forEach { putFloat(it) } }.array()

    /**
     * Builds one dump frame: a 32-byte little-endian header (marker, version 2, type 1, length,
     * tag, last flag, dump id, total records, first and next byte offsets, sequence, record count,
     * payload size), then the records, zero padding, and a CRC32 in the last 4 bytes.
     */
    private fun frame(tag: Int, seq: Int, first: Int, next: Int, total: Int, last: Boolean, vararg recs: ByteArray, dumpId: Int = 7): ByteArray {
        val payload = recs.fold(ByteArray(0)) { a, b -> a + b }
        // Header, payload and CRC are rounded up to a multiple of 64. One 52-byte range record
        // gives 32 + 52 + 4 = 88, so len is 128; a frame with no records gives 36, so len is 64.
        val len = (32 + payload.size + 4 + 63) / 64 * 64
        val b = ByteBuffer.allocate(len).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(0, 0xFF.toByte(), 0x48, 0x4B)).put(2).put(1).putShort(len.toShort())
            .put(tag.toByte()).put(if (last) 1 else 0).putShort(dumpId.toShort()).putInt(total).putInt(first).putInt(next)
            .putInt(seq).putShort(recs.size.toShort()).putShort(payload.size.toShort()).put(payload)
        // The CRC covers everything after the 4 marker bytes up to the CRC field. For len 128 that
        // is bytes 4 through 123, and the CRC is stored at byte 124.
        val crc = CRC32().apply { update(b.array(), 4, len - 8) }
        return b.putInt(len - 4, crc.value.toInt()).array()
    }

    /**
     * Concatenates strings (as default-charset bytes) and byte arrays into one device write; any
     * other argument type throws on the cast.
     */
    private fun bytes(vararg parts: Any): ByteArray = ByteArrayOutputStream().apply {
        parts.forEach { write(if (it is String) it.toByteArray() else it as ByteArray) }
    }.toByteArray()

    @Test
    fun deviceLinesReachStateAndRecordingAndCommandsReachTags() {
        launch(permission = true)
        val link = runStartedService()
        // MainActivity asks again on every resume; the running link is kept.
        val opened = RecordingUsbManager.opened
        // Pausing and resuming makes MainActivity request the service again; the second start
        // command below must reuse the existing connection.
        activity.pause().resume()
        services.last().withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        assertTrue(opened === RecordingUsbManager.opened)
        assertTrue(engine.usbConnected)
        assertEquals(200, http("POST", "/api/recording/start", """{"wind_speed":3,"wind_direction":90}""").code)
        val num = engine.recorder.getActiveSessionIdNum()
        // Starting a recording sends one START line per tag id 0 to 7, each carrying the
        // recorder's numeric session id.
        for (t in 0 until 8) assertEquals("START $t IMU 0 IMUHZ 0 ALGO 0 SESSION $num", nextLine("START $t "))
        link.writeIncomingData(bytes(
            """{"type":"tag","id":3,"seq":9,"uwb":[1.5,2.5],"batt":3.9}""", "\n",
            "Recv anchor 2: d[0]=1.25 d[1]=2.5 seq=5\r\n",
            """{"type":"cmd_ack","id":0,"cmd":1,"seq":1,"status":0,"rec":1}""", "\n",
        ))
        // Polls because the device lines are handled asynchronously; engine state is checked only
        // once the recording reports two events.
        assertTrue(waitFor { json(http("GET", "/api/recording").body)["event_count"]?.jsonPrimitive?.content == "2" })
        runBlocking {
            assertEquals(listOf(1.5, 2.5), engine.state.tag(3)?.uwb)
            assertEquals(listOf(1.25, 2.5), engine.state.anchor(2)?.dist)
            // The cmd_ack with status 0 is expected to leave tag 0's command log entry no longer
            // pending.
            assertEquals("false", engine.state.snapshotMaps().tagLog["0"]?.get("pending")?.jsonPrimitive?.content)
        }
    }

    @Test
    fun dumpIsAnsweredWithFramesAndWritesTagAndMergedCsv() {
        launch(permission = true)
        val link = runStartedService()
        // The dump walks the tags in order, and each DUMP t line must be answered before the next
        // one appears.
        assertEquals(200, http("POST", "/api/dump", "{}").code)
        assertEquals("DUMP 0", nextLine("DUMP 0"))
        // Live lines and dump frames share the stream.
        link.writeIncomingData(bytes(
            frame(0, 1, 0, 52, 2, false, range(1_000_000, 0xFFFFFFFFL, 1.5f, 2.5f, 3.5f, 4.5f, -80f, Float.NaN, -82f, -83f)),
            """{"type":"tag","id":5,"seq":1,"uwb":[7.0,8.0]}""", "\n",
            frame(0, 2, 52, 104, 2, true, range(2_000_000, 12345, 1f, 2f, 3f, 4f, -70f, -71f, -72f, -73f)),
        ))
        // DUMP 1 appears only after tag 0's frame marked last is accepted, which shows that the
        // JSON line between the two frames was split out of the frame stream.
        assertEquals("DUMP 1", nextLine("DUMP 1"))
        // Tag 1 sends its single record in one frame with a total of 1.
        link.writeIncomingData(frame(1, 1, 0, 52, 1, true, range(3_000_000, 9, 5f, 6f, 7f, 8f, -60f, -61f, -62f, -63f)))
        for (t in 2 until 8) {
            assertEquals("DUMP $t", nextLine("DUMP $t"))
            // An empty last frame (total 0, offsets 0) ends a tag with no records, and that tag
            // still counts as succeeded.
            link.writeIncomingData(frame(t, 1, 0, 0, 0, true))
        }
        assertTrue(waitFor { dumpStatus()["status"]?.jsonPrimitive?.content == "done" })
        assertEquals("[0,1,2,3,4,5,6,7]", dumpStatus()["succeeded"].toString())
        runBlocking { assertEquals(listOf(7.0, 8.0), engine.state.tag(5)?.uwb) }

        // The second column holds the frame's first offset (0 or 52). The first record's a0time of
        // 0xFFFFFFFF and its NaN value are written as empty cells.
        val empty = ",".repeat(14)
        val row0 = "0,0,range,1000000,0,,0,1.5,2.5,3.5,4.5,-80.0,,-82.0,-83.0$empty,0,,,,,,"
        val row1 = "0,52,range,2000000,0,12345,0,1.0,2.0,3.0,4.0,-70.0,-71.0,-72.0,-73.0$empty,52,,,,,,"
        val row2 = "1,0,range,3000000,0,9,0,5.0,6.0,7.0,8.0,-60.0,-61.0,-62.0,-63.0$empty,0,,,,,,"
        val tag0 = http("GET", "/api/dump/0/file")
        assertEquals(200, tag0.code)
        // The per-tag file holds only tag 0's two rows after its header; the merged file below
        // adds tag 1's row after them.
        assertEquals(listOf(row0, row1), tag0.body.trim().lines().drop(1))
        assertEquals(listOf(row0, row1, row2), http("GET", "/api/dump/file").body.trim().lines().drop(1))
    }

    @Test
    fun badCrcSequenceGapOrNewDumpIdFailsThatTag() {
        launch(permission = true)
        val link = runStartedService()
        assertEquals(200, http("POST", "/api/dump", "{}").code)
        // One 52-byte record is reused in every frame; only the framing around it matters in this
        // test.
        val rec = range(1, 1, 1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)
        // A non-last first frame covering offsets 0 to 52 of two records, so each tag below still
        // needs a valid second frame.
        val first = { t: Int -> frame(t, 1, 0, 52, 2, false, rec) }
        // Byte 40 lies inside the record's timestamp, so that payload no longer matches its CRC.
        // Tag 1 jumps from sequence 1 to 3, and tag 2 switches its dump id from 7 to 8 in the
        // middle of the dump.
        val answers = mapOf(
            // Bad CRC: tag 0's only frame is dropped, so the watchdog gives up on it.
            0 to frame(0, 1, 0, 52, 1, true, rec).also { it[40] = (it[40] + 1).toByte() },
            1 to bytes(first(1), frame(1, 3, 52, 104, 2, true, rec)),
            2 to bytes(first(2), frame(2, 2, 52, 104, 2, true, rec, dumpId = 8)),
            // A repeated chunk is dropped without failing the tag.
            3 to bytes(first(3), first(3), frame(3, 2, 52, 104, 2, true, rec)),
        )
        for (t in 0 until 8) {
            // Waiting for each DUMP line keeps the answers in step with the app's
            // one-tag-at-a-time requests. Tag 0's whole answer is dropped, so DUMP 1 arrives only
            // after the watchdog gives up on tag 0.
            nextLine("DUMP $t")
            link.writeIncomingData(answers[t] ?: frame(t, 1, 0, 0, 0, true))
        }
        assertTrue(waitFor { dumpStatus()["status"]?.jsonPrimitive?.content == "done" })
        assertEquals("[0,1,2]", dumpStatus()["failed"].toString())
        assertEquals("[3,4,5,6,7]", dumpStatus()["succeeded"].toString())
    }

    @Test
    fun statusLineReadsConnectedThenStalledAfterSilence() {
        launch(permission = true)
        val link = runStartedService()
        // Three simulated seconds without device data still show the connected text; the fourth
        // second below shows the stalled text.
        repeat(3) { status() }
        assertStatus("USB: ESP32 tag")
        status()
        assertStatus("USB 已连接但无数据")
        // A byte ends the stall.
        link.writeIncomingData("\n".toByteArray())
        // waitFor gives the app's reader time to take in the byte before the status is read again.
        assertTrue(waitFor { !engine.usbStalled })
        assertStatus("USB: ESP32 tag")
    }

    @Test
    fun readErrorOrDetachEndsTheLinkAndTheService() {
        launch(permission = true)
        val link = runStartedService()
        // The device's side goes away: the app's next read fails.
        thread { link.writeIncomingData("\n".toByteArray()) }.join()
        // Allows 15 s of real time, instead of the default 10 s, for the app to notice the read
        // error and tear the link down.
        assertTrue(waitFor(15_000) { !engine.usbConnected })
        assertStatus("USB: 未连接")
        // The service stops itself once the link has ended.
        assertTrue(shadowOf(services.last().get()).isStoppedBySelf)

        // The next resume brings the link back.
        activity.pause().resume()
        runStartedService()
        val detached = Intent(UsbManager.ACTION_USB_DEVICE_DETACHED)
        // A detach for a device with a different path is ignored, and the link stays up after the
        // broadcast is handled.
        app.sendBroadcast(Intent(detached).putExtra(UsbManager.EXTRA_DEVICE, cdcAcmDevice("/dev/bus/usb/001/009")))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(engine.usbConnected)
        // Puts the linked device into the original intent, so this broadcast matches it; the link
        // then ends, and the device name and serial writer are cleared.
        app.sendBroadcast(detached.putExtra(UsbManager.EXTRA_DEVICE, device))
        assertTrue(waitFor { !engine.usbConnected })
        assertNull(engine.usbDeviceName)
        assertNull(engine.serialWriter)
        assertTrue(shadowOf(services.last().get()).isStoppedBySelf)
    }

    @Test
    fun withoutPermissionStatusWaitsUntilTheGrantStartsTheService() {
        launch(permission = false)
        assertStatus("等待 USB 授权")
        // peek leaves the started-service queue untouched, unlike the nextStartedService call in
        // runStartedService.
        assertNull(shadowOf(app).peekNextStartedService())
        val result = Intent("android.hardware.usb.action.USB_PERMISSION").putExtra(UsbManager.EXTRA_DEVICE, device)
        // A denied grant must show the refusal and start no service.
        app.sendBroadcast(Intent(result).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false))
        assertStatus("USB 权限被拒绝")
        assertNull(shadowOf(app).peekNextStartedService())

        app.sendBroadcast(Intent(result).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true))
        // Idling runs the permission receiver so its start request is queued before
        // runStartedService takes it.
        shadowOf(Looper.getMainLooper()).idle()
        runStartedService()
        assertStatus("USB: ESP32 tag")
    }

    @Test
    fun attachedIntentConnectsTheDevice() {
        // The device is never registered, so MainActivity finds none at launch.
        launch(permission = null)
        assertStatus("未检测到 USB 设备")
        // Attached but not yet listed: only the intent can lead the app to it.
        usb.grantPermission(device)
        // newIntent delivers the attach action to the running activity, which must start the
        // service for the device named in the intent.
        activity.newIntent(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        runStartedService()
        assertStatus("USB: ESP32 tag")
    }
}
