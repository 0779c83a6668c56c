package com.zenvino.race.usb

import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialDriver
import com.hoho.android.usbserial.driver.UsbSerialProber

// Check if device is CDC-ACM (Communications Device Class or CDC Data class)
private const val USB_CLASS_COMM = 0x02
private const val USB_CLASS_CDC_DATA = 0x0A

/**
 * True once any interface is communication or CDC data class; a device with zero interfaces gives
 * false.
 */
fun isCdcAcmDevice(device: UsbDevice): Boolean {
  for (i in 0 until device.interfaceCount) {
    val cls: Int = device.getInterface(i).interfaceClass
    if (cls == USB_CLASS_COMM || cls == USB_CLASS_CDC_DATA) return true
  }
  return false
}

// Try default prober first; if not recognized, fall back to CDC-ACM when applicable.
fun probeSerialDriver(device: UsbDevice): UsbSerialDriver? =
    UsbSerialProber.getDefaultProber().probeDevice(device) ?: run {
      // Reached only when the default prober returns null, so unlisted devices get a CDC-ACM
      // driver by interface class alone.
      if (isCdcAcmDevice(device)) {
        CdcAcmSerialDriver(device)
      } else {
        null
      }
    }

// Convenience: find the first USB device supported by the library using the default prober
// or CDC-ACM fallback.
fun findFirstSerialDevice(mgr: UsbManager): UsbDevice? =
    mgr.deviceList.values.firstOrNull { dev -> probeSerialDriver(dev) != null }
