/*
 * Reads numeric lists and GNSS positions out of JSON objects and writes positions back as
 * lat/lon/alt objects. A position may arrive either as an object with named keys or as an array of
 * at least two numbers. A missing or non-numeric altitude becomes 0.0 in both forms.
 */
package com.zenvino.race.dataplane

import com.zenvino.race.dataplane.models.Gnss
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonPrimitive

// ---- JsonObject extension helpers ----------------------------------------------------

fun JsonObject.doubleList(key: String): List<Double>? {
    val arr = this[key] as? JsonArray ?: return null
    // Entries that do not parse as numbers are dropped, so ["1", "x", 2.5] gives [1.0, 2.5]; a
    // missing or non-array key gives null.
    return arr.mapNotNull { runCatching { it.jsonPrimitive.double }.getOrNull() }
}

fun JsonObject.gnss(key: String): Gnss? {
    when (val el = this[key]) {
        is JsonObject -> {
            // A missing or non-numeric lat or lon makes the whole position null.
            val lat = el["lat"]?.jsonPrimitive?.doubleOrNull ?: return null
            val lon = el["lon"]?.jsonPrimitive?.doubleOrNull ?: return null
            val alt = el["alt"]?.jsonPrimitive?.doubleOrNull ?: 0.0
            return Gnss(lat, lon, alt)
        }
        is JsonArray -> {
            if (el.size >= 2) {
                // In array form, a non-numeric lat or lon throws instead of returning null.
                val lat = el[0].jsonPrimitive.double
                val lon = el[1].jsonPrimitive.double
                val alt = el.getOrNull(2)?.let { runCatching { it.jsonPrimitive.double }.getOrNull() } ?: 0.0
                return Gnss(lat, lon, alt)
            }
        }
        else -> {}
    }
    return null
}

/**
 * A null receiver yields null, so an optional position can be passed straight through.
 */
fun Gnss?.toJson(): JsonObject? = this?.let {
    buildJsonObject {
        put("lat", JsonPrimitive(it.lat))
        put("lon", JsonPrimitive(it.lon))
        put("alt", JsonPrimitive(it.alt))
    }
}
