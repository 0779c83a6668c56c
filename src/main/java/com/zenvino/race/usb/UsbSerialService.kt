/*
 * Bridges one USB serial device to the app engine: onStartCommand goes foreground and opens a
 * device only while no port is held, and open() publishes the port, writer executor and engine
 * link flags before starting the read thread and the once-a-second stall check. The port field
 * doubles as the link's identity. readLoop, the detach receiver and onDestroy end the link through
 * the synchronized linkDown, and only the call that still finds its own port there clears state
 * and closes it. The engine's serialWriter closure captures the port and executor of the link that
 * installed it.
 */
package com.zenvino.race.usb

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import com.hoho.android.usbserial.driver.UsbSerialPort
import com.zenvino.race.HksiApp
import com.zenvino.race.R
import com.zenvino.race.dataplane.LineParser
import java.io.IOException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking

/**
 * Foreground service owning the USB serial link. START_USB opens the device in
 * [UsbManager.EXTRA_DEVICE]; a read thread feeds [SerialStreamDecoder] and hands text lines to
 * [LineParser] / the engine and binary dump chunks to its DumpCollector; downlink lines are
 * written on one writer thread. A read error or a detached device ends the link and the service.
 */
class UsbSerialService : Service() {
    private val engine get() = HksiApp.instance.engine
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because the read thread, the main-thread stall check and linkDown all compare it;
     * null means no link is up.
     */
    @Volatile private var port: UsbSerialPort? = null
    private var device: UsbDevice? = null
    private var writer: ExecutorService? = null
    /**
     * Written by the read thread and read by the stall check on the main thread.
     */
    @Volatile private var lastRxMs = 0L

    // Stalled = linked but no byte for STALL_MS; re-checked every second while linked.
    private val stallCheck = object : Runnable {
        override fun run() {
            // Example: a byte at uptime 10 000 ms and a check at 15 000 ms gives 5 000 >=
            // STALL_MS, so the engine is marked stalled; with no port the flag is false.
            engine.usbStalled = port != null && SystemClock.uptimeMillis() - lastRxMs >= STALL_MS
            // The loop continues until linkDown or onDestroy removes the pending callback.
            mainHandler.postDelayed(this, 1_000)
        }
    }

    private val detachReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val gone = IntentCompat.getParcelableExtra(intent, UsbManager.EXTRA_DEVICE, UsbDevice::class.java)
            // Ignores detach broadcasts without a device extra or for another device, matched by
            // deviceName against the one this service opened.
            if (gone == null || gone.deviceName != device?.deviceName) return
            port?.let { linkDown(it) }
            // Stops the service even when the read thread has already taken the link down.
            stopSelf()
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        // Registered for the service's whole lifetime and unregistered in onDestroy; not exported,
        // so other apps cannot deliver broadcasts to it.
        ContextCompat.registerReceiver(
            this, detachReceiver, IntentFilter(UsbManager.ACTION_USB_DEVICE_DETACHED), ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        NotificationManagerCompat.from(this).createNotificationChannel(
            NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_LOW).setName("USB 串口").build(),
        )
        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher).setContentTitle("USB 串口连接").setOngoing(true).build()
        // Goes foreground on every start command, before any open attempt, even when the service
        // then stops itself.
        ServiceCompat.startForeground(this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
        // A repeated START_USB (MainActivity asks on every resume) leaves a running link alone.
        val dev = intent?.takeIf { it.action == ACTION_START_USB }
            ?.let { IntentCompat.getParcelableExtra(it, UsbManager.EXTRA_DEVICE, UsbDevice::class.java) }
        // With a link up nothing happens; otherwise a missing intent, another action, no device
        // extra or a failed open stops the service.
        if (port == null && (dev == null || !open(dev))) stopSelf()
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Ends a live link before unregistering, so the engine's link flags are cleared when the
        // service is stopped from outside.
        port?.let { linkDown(it) }
        mainHandler.removeCallbacks(stallCheck)
        unregisterReceiver(detachReceiver)
        super.onDestroy()
    }

    private fun open(dev: UsbDevice): Boolean {
        // The connection is opened whether or not a driver was found; a connection without a
        // driver is closed below.
        val driver = probeSerialDriver(dev)
        val conn = getSystemService(UsbManager::class.java)?.openDevice(dev)
        if (driver == null || conn == null) {
            Log.w(TAG, "cannot open ${dev.deviceName}: driver=$driver connection=$conn")
            conn?.close()
            return false
        }
        // Only the driver's first port is used.
        val p = driver.ports[0]
        try {
            p.open(conn)
            p.setParameters(BAUD_RATE, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE)
            p.setDTR(true)
        } catch (e: IOException) {
            Log.w(TAG, "cannot open ${dev.deviceName}", e)
            p.close()
            return false
        }
        // A single daemon thread keeps downlink lines in the order they were handed to
        // serialWriter and keeps callers from blocking on USB writes.
        val w = Executors.newSingleThreadExecutor { r -> Thread(r, "usb-serial-write").apply { isDaemon = true } }
        // Link state is published before the read thread starts, so the identity checks in
        // readLoop and linkDown see this port.
        port = p
        device = dev
        writer = w
        // Starting the receive clock now gives the device STALL_MS to send its first byte.
        lastRxMs = SystemClock.uptimeMillis()
        val e = engine
        e.usbDeviceName = dev.productName ?: dev.deviceName
        e.usbStalled = false
        e.usbConnected = true
        // Each line gets a trailing newline; a write that throws IOException is logged and that
        // line is dropped.
        e.serialWriter = { line ->
            w.execute {
                try {
                    p.write((line + "\n").toByteArray(), WRITE_TIMEOUT_MS)
                } catch (ex: IOException) {
                    Log.w(TAG, "write failed: $line", ex)
                }
            }
        }
        thread(name = "usb-serial-read", isDaemon = true) { readLoop(p) }
        mainHandler.postDelayed(stallCheck, 1_000)
        Log.i(TAG, "USB serial link up: ${dev.deviceName}")
        return true
    }

    private fun readLoop(p: UsbSerialPort) {
        val decoder = SerialStreamDecoder()
        val parser = LineParser()
        val buf = ByteArray(READ_BUFFER)
        val e = engine
        try {
            while (true) {
                // Timeout 0 blocks until data arrives; a zero or negative count is skipped without
                // touching the receive clock.
                val n = p.read(buf, 0)
                if (n <= 0) continue
                lastRxMs = SystemClock.uptimeMillis()
                e.usbStalled = false
                // runBlocking keeps the handlers on this reader thread, so the next read waits
                // until every item of the chunk is handled.
                runBlocking {
                    // One decoder serves the whole link, and one feed can yield zero, one or
                    // several items.
                    for (item in decoder.feed(buf, n)) {
                        try {
                            when (item) {
                                is SerialStreamDecoder.Item.Line -> parser.parse(item.value, e.state)?.let { e.onSerialEvent(it) }
                                is SerialStreamDecoder.Item.Dump -> e.dumpCollector.appendChunk(item.chunk, e.downlink)
                                is SerialStreamDecoder.Item.Corrupt -> Log.w(TAG, "corrupt serial frame: ${item.reason}")
                            }
                        } catch (ex: Exception) {
                            // A failing item is logged and skipped so one bad line or chunk does
                            // not end the link.
                            Log.e(TAG, "serial item failed: $item", ex)
                        }
                    }
                }
            }
        } catch (ex: IOException) {
            // Logged only while this port is still the live link; once linkDown has replaced it
            // the error stays quiet.
            if (port === p) Log.w(TAG, "USB read failed", ex)
        }
        // Only the first linkDown for this port returns true, so the service is stopped once, from
        // the main thread.
        if (linkDown(p)) mainHandler.post { stopSelf() }
    }

    // Clears the engine's link state and closes the port; only the first call for a link acts.
    @Synchronized
    private fun linkDown(p: UsbSerialPort): Boolean {
        // Because the check runs under the lock, two callers for the same port cannot both pass
        // it, and a call for an older port is ignored.
        if (port !== p) return false
        port = null
        val e = engine
        e.serialWriter = null
        e.usbConnected = false
        e.usbStalled = false
        e.usbDeviceName = null
        // Already queued writes may still run; the engine no longer holds the writer, so no new
        // ones arrive.
        writer?.shutdown()
        writer = null
        mainHandler.removeCallbacks(stallCheck)
        p.close()
        Log.i(TAG, "USB serial link down: ${device?.deviceName}")
        return true
    }

    companion object {
        const val ACTION_START_USB = "com.zenvino.race.action.START_USB"
        private const val TAG = "UsbSerialService"
        private const val CHANNEL_ID = "usb_serial"
        private const val NOTIFICATION_ID = 1
        private const val BAUD_RATE = 115_200
        private const val WRITE_TIMEOUT_MS = 2_000
        private const val STALL_MS = 5_000L
        /**
         * Size of each blocking read's buffer, so one chunk fed to the decoder is at most this
         * many bytes.
         */
        private const val READ_BUFFER = 4096
    }
}
