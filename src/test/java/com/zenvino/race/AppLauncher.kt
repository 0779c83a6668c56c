package com.zenvino.race

import android.hardware.usb.UsbManager
import android.os.Looper
import com.zenvino.race.usb.UsbSerialService
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The start: runs the real app under Robolectric as Android would (`mvn -B -Pstart test`, see the
 * README), with a stand-in CDC-ACM device whose side of the USB connection is bridged to one TCP
 * client at a time on 127.0.0.1:`bridge.port` (0 picks a free port). Serves until stopped or until
 * `launcher.seconds` have passed. Kept out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingUsbManager::class])
class AppLauncher {
    @Volatile private var client: Socket? = null

    @Test
    fun serve() {
        val app = RuntimeEnvironment.getApplication()
        val device = cdcAcmDevice()
        shadowOf(app.getSystemService(UsbManager::class.java)).addOrUpdateUsbDevice(device, true)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // MainActivity's onResume found the device and asked Android to start the service.
        val start = shadowOf(app).nextStartedService
        Robolectric.buildService(UsbSerialService::class.java, start).create().startCommand(0, 1)
        val link = shadowOf(RecordingUsbManager.opened ?: error("the app opened no USB connection"))

        val listener = ServerSocket(Integer.getInteger("bridge.port", 0), 1, InetAddress.getLoopbackAddress())
        // One long-lived thread writes the device's bytes: the app's reader fails once its writer is gone.
        thread(name = "bridge-in", isDaemon = true) {
            val buf = ByteArray(4096)
            while (true) {
                val s = listener.accept().also { client = it }
                runCatching {
                    val input = s.getInputStream()
                    while (true) {
                        val n = input.read(buf)
                        if (n < 0) break
                        link.writeIncomingData(buf.copyOf(n))
                    }
                }
                client = null
                s.close()
            }
        }
        // The app's writes go to the connected client, or nowhere while there is none.
        thread(name = "bridge-out", isDaemon = true) {
            val out = link.outgoingDataStream
            val buf = ByteArray(4096)
            while (true) {
                val n = out.read(buf)
                if (n < 0) break
                runCatching { client?.getOutputStream()?.apply { write(buf, 0, n); flush() } }
            }
        }

        println("Page: http://127.0.0.1:${HksiApp.instance.server.port}/")
        println("Device bridge: 127.0.0.1:${listener.localPort}")
        println("App files: ${app.filesDir}")
        val end = System.currentTimeMillis() + 1000L * Integer.getInteger("launcher.seconds", 600)
        while (System.currentTimeMillis() < end) {
            // Keeps the main looper and its clock going, for the app's timers, coroutines and toasts.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        println("Time limit reached; stopping.")
    }
}
