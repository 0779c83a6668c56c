// Stand-in for the usb-serial-for-android library, which no registry here serves; only the members
// this app calls (UsbSerialProber, UsbSerialDriver, CdcAcmSerialDriver and its UsbSerialPort).
// It does real USB work through UsbManager / UsbDeviceConnection: the CDC-ACM port claims the CDC
// data interface (class 0x0A) with its bulk IN/OUT endpoints, sets the line coding and DTR with
// class control transfers, writes with bulkTransfer on OUT and reads through a UsbRequest on IN.
package com.hoho.android.usbserial.driver

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbRequest
import android.os.Build
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.TimeoutException

/** A driver for one attached device. */
interface UsbSerialDriver {
    val ports: List<UsbSerialPort>
}

/** One serial port of a [UsbSerialDriver]. Every call throws IOException when the USB call fails. */
interface UsbSerialPort {
    /** Claims the port's interfaces on [connection]; the port owns it from here and closes it. */
    fun open(connection: UsbDeviceConnection)

    /** Releases the interfaces and closes the connection; a blocked [read] then throws. */
    fun close()

    fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int)

    fun setDTR(value: Boolean)

    /** Writes all of [src], each bulk transfer waiting at most [timeout] ms. */
    fun write(src: ByteArray, timeout: Int)

    /**
     * Waits for the next bytes from the device and copies them into [dest], returning their count.
     * [timeout] 0 waits without bound; otherwise (API 26+) 0 comes back after [timeout] ms without
     * data, and the read stays queued for the next call.
     */
    fun read(dest: ByteArray, timeout: Int): Int

    companion object {
        const val DATABITS_8 = 8
        const val STOPBITS_1 = 1
        const val PARITY_NONE = 0
    }
}

/** Picks a driver by vendor id: Espressif's native USB (0x303A) is CDC-ACM. */
class UsbSerialProber {
    fun probeDevice(device: UsbDevice): UsbSerialDriver? =
        if (device.vendorId == ESPRESSIF_VID) CdcAcmSerialDriver(device) else null

    companion object {
        private const val ESPRESSIF_VID = 0x303A
        fun getDefaultProber(): UsbSerialProber = UsbSerialProber()
    }
}

/** CDC-ACM: one port on the device's CDC data interface, controlled through its comm interface. */
class CdcAcmSerialDriver(private val device: UsbDevice) : UsbSerialDriver {
    override val ports: List<UsbSerialPort> = listOf(Port())

    private inner class Port : UsbSerialPort {
        @Volatile private var connection: UsbDeviceConnection? = null
        private var claimed: List<UsbInterface> = emptyList()
        private var controlIndex = 0
        private lateinit var inEp: UsbEndpoint
        private lateinit var outEp: UsbEndpoint
        private var request: UsbRequest? = null
        // The buffer of a read still queued after a timed-out wait.
        private var pending: ByteBuffer? = null

        override fun open(connection: UsbDeviceConnection) {
            this.connection = connection
            val ifaces = (0 until device.interfaceCount).map { device.getInterface(it) }
            val data = ifaces.firstOrNull {
                it.interfaceClass == UsbConstants.USB_CLASS_CDC_DATA &&
                    it.bulk(UsbConstants.USB_DIR_IN) != null && it.bulk(UsbConstants.USB_DIR_OUT) != null
            } ?: throw IOException("no CDC data interface with bulk IN and OUT endpoints")
            val control = ifaces.firstOrNull { it.interfaceClass == UsbConstants.USB_CLASS_COMM } ?: data
            controlIndex = control.id
            inEp = data.bulk(UsbConstants.USB_DIR_IN)!!
            outEp = data.bulk(UsbConstants.USB_DIR_OUT)!!
            // The data interface is claimed last (Robolectric's connection starts its outgoing
            // stream anew on each claim).
            claimed = listOf(control, data).distinct()
            for (i in claimed) if (!connection.claimInterface(i, true)) throw IOException("cannot claim interface ${i.id}")
            request = UsbRequest().also { if (!it.initialize(connection, inEp)) throw IOException("cannot start reading") }
        }

        override fun close() {
            val c = connection ?: return
            connection = null
            request?.close()
            request = null
            pending = null
            for (i in claimed) c.releaseInterface(i)
            c.close()
        }

        override fun setParameters(baudRate: Int, dataBits: Int, stopBits: Int, parity: Int) {
            val stop = if (stopBits == UsbSerialPort.STOPBITS_1) 0 else 2
            val coding = byteArrayOf(
                baudRate.toByte(), (baudRate shr 8).toByte(), (baudRate shr 16).toByte(), (baudRate shr 24).toByte(),
                stop.toByte(), parity.toByte(), dataBits.toByte(),
            )
            control(SET_LINE_CODING, 0, coding)
        }

        override fun setDTR(value: Boolean) = control(SET_CONTROL_LINE_STATE, if (value) 1 else 0, null)

        override fun write(src: ByteArray, timeout: Int) {
            val c = connection ?: throw IOException("port closed")
            var off = 0
            while (off < src.size) {
                val n = c.bulkTransfer(outEp, src, off, src.size - off, timeout)
                if (n <= 0) throw IOException("write failed after $off of ${src.size} bytes")
                off += n
            }
        }

        override fun read(dest: ByteArray, timeout: Int): Int {
            val c = connection ?: throw IOException("port closed")
            val req = request ?: throw IOException("port closed")
            // One packet per request on a device. Robolectric's UsbRequest.queue returns only once
            // the whole requested length has arrived, so there it asks for one byte at a time.
            val size = if (Build.FINGERPRINT == "robolectric") 1 else minOf(dest.size, inEp.maxPacketSize)
            val buf = pending ?: ByteBuffer.allocate(size).also {
                @Suppress("DEPRECATION")
                if (!req.queue(it, size)) throw IOException("read failed")
                pending = it
            }
            val done = try {
                if (timeout > 0 && Build.VERSION.SDK_INT >= 26) c.requestWait(timeout.toLong()) else c.requestWait()
            } catch (e: TimeoutException) {
                return 0
            }
            if (done !== req || connection == null) throw IOException("read failed")
            pending = null
            val n = buf.position()
            System.arraycopy(buf.array(), 0, dest, 0, n)
            return n
        }

        private fun control(request: Int, value: Int, data: ByteArray?) {
            val c = connection ?: throw IOException("port closed")
            if (c.controlTransfer(REQUEST_TYPE_CLASS_INTERFACE_OUT, request, value, controlIndex, data, data?.size ?: 0, CONTROL_TIMEOUT_MS) < 0) {
                throw IOException("control request 0x%02x failed".format(request))
            }
        }

        private fun UsbInterface.bulk(dir: Int): UsbEndpoint? = (0 until endpointCount).map { getEndpoint(it) }
            .firstOrNull { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK && it.direction == dir }
    }

    private companion object {
        const val REQUEST_TYPE_CLASS_INTERFACE_OUT = 0x21
        const val SET_LINE_CODING = 0x20
        const val SET_CONTROL_LINE_STATE = 0x22
        const val CONTROL_TIMEOUT_MS = 5000
    }
}
