package com.zenvino.race

import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Looper
import java.net.HttpURLConnection
import java.net.URL
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

/** An HTTP reply from the app's own server. */
data class Reply(val code: Int, val body: String, val type: String?)

/** Sends [method] [path] with an optional JSON [body] to the running app over 127.0.0.1. */
fun http(method: String, path: String, body: String? = null): Reply {
    val conn = URL("http://127.0.0.1:${HksiApp.instance.server.port}$path").openConnection() as HttpURLConnection
    conn.requestMethod = method
    conn.connectTimeout = 5_000
    conn.readTimeout = 60_000
    if (body != null) {
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(body.toByteArray()) }
    }
    val code = conn.responseCode
    val text = (if (code < 400) conn.inputStream else conn.errorStream)?.use { it.readBytes().decodeToString() } ?: ""
    return Reply(code, text, conn.contentType)
}

/** Runs the main looper until [cond] holds or [timeoutMs] passes; returns whether it held. */
fun waitFor(timeoutMs: Long = 10_000, cond: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return true
        Thread.sleep(20)
    }
    return cond()
}

/** A CDC-ACM device as an ESP32 presents it: a comm interface and a data interface with bulk IN/OUT. */
fun cdcAcmDevice(name: String = "/dev/bus/usb/001/002"): UsbDevice {
    val comm = UsbInterface(0, 0, "CDC comm", UsbConstants.USB_CLASS_COMM, 2, 1)
    comm.setEndpoints(arrayOf(UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 16, 10)))
    val data = UsbInterface(1, 0, "CDC data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0)
    data.setEndpoints(arrayOf(
        UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
        UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
    ))
    val config = UsbConfiguration(1, "CDC", 0x80, 50)
    config.setInterfaces(arrayOf(comm, data))
    return UsbDevice.Builder(name, 0x303A, 0x1001, UsbConstants.USB_CLASS_MISC, 2, 1, "Espressif", "ESP32 tag",
        "1.0", arrayOf(config), "1", false, false, false, false, false).build(android.hardware.usb.IUsbSerialReader.Default())
}

/** Robolectric's UsbManager, keeping the connection the app opened so a test can be the device's side of it. */
@Implements(UsbManager::class)
class RecordingUsbManager : ShadowUsbManager() {
    @Implementation
    override fun openDevice(device: UsbDevice): UsbDeviceConnection = super.openDevice(device).also { opened = it }

    companion object {
        @Volatile var opened: UsbDeviceConnection? = null
    }
}
