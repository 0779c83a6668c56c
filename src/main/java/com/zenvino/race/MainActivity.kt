package com.zenvino.race

import android.content.Intent
import android.os.Build
import android.os.Parcelable

private const val ACTION_USB_PERMISSION = "android.hardware.usb.action.USB_PERMISSION"
private const val TAG = "MainActivity"

private inline fun <reified T : Parcelable> Intent.parcelableExtra(name: String): T? =
    if (Build.VERSION.SDK_INT >= 33) {
        getParcelableExtra(name, T::class.java)
    } else {
        @Suppress("DEPRECATION")
        getParcelableExtra(name)
    }
