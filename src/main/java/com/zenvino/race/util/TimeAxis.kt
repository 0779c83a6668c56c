package com.zenvino.race.util

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

object TimeAxis {
  // Threshold to determine if a value is in microseconds (UTC microseconds are > 10^15)
  private const val UTC_THRESHOLD_US = 1_000_000_000_000_000L

  fun resolve(e: JsonObject): Double {
    // Prefer tloc:true then t_meas, else from rloc:true then t_recv, else ts
    val tloc: Boolean = e["tloc"]?.jsonPrimitive?.booleanOrNull == true
    // A flag that is set but has a missing or too-small timestamp falls through to the next
    // source.
    if (tloc) {
      val tMeas = e["t_meas"]?.jsonPrimitive?.doubleOrNull
      // Only a UTC microsecond timestamp is used; convert it to seconds
      if (tMeas != null && tMeas > UTC_THRESHOLD_US) {
        // For example, 1.7e15 microseconds becomes 1.7e9 seconds.
        return tMeas / 1_000_000.0
      }
    }
    val rloc: Boolean = e["rloc"]?.jsonPrimitive?.booleanOrNull == true
    if (rloc) {
      val tRecv = e["t_recv"]?.jsonPrimitive?.doubleOrNull
      // Only a UTC microsecond timestamp is used; convert it to seconds
      if (tRecv != null && tRecv > UTC_THRESHOLD_US) {
        return tRecv / 1_000_000.0
      }
    }
    // A missing or non-numeric ts yields 0.0, and ts is returned without unit conversion.
    return e["ts"]?.jsonPrimitive?.doubleOrNull ?: 0.0
  }
}
