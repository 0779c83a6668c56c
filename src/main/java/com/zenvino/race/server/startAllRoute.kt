package com.zenvino.race.server

import com.zenvino.race.dataplane.DumpCollector
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Starts capture on all tags through `ServerEngine.logStartAll`.
 *
 * Body (every field optional):
 *   {
 *     "imu_record":  int (non-zero = on, default 0),
 *     "imu_hz":      int (clamped to >= 0, default 0),
 *     "pos_algo":    int (non-zero = on, default 0)
 *   }
 *
 * Result:
 *   { ok: true, cmd: "START", tags: [ ...DumpCollector.TAG_IDS ] }
 */
suspend fun RoutingContext.startAllRoute(engine: ServerEngine) {
    val body = call.receiveJsonBody() ?: buildJsonObject { }
    // Any non-zero integer becomes 1, e.g. 5 → 1. An absent or non-integer value becomes 0.
    val imuRec = body["imu_record"]?.jsonPrimitive?.intOrNull.let {
        if (it != null && it != 0) 1 else 0
    }
    // Negative rates are clamped, e.g. -10 → 0.
    val imuHz = body["imu_hz"]?.jsonPrimitive?.intOrNull?.coerceAtLeast(0) ?: 0
    val posAlgo = body["pos_algo"]?.jsonPrimitive?.intOrNull.let {
        if (it != null && it != 0) 1 else 0
    }
    engine.logStartAll(durationS = null, imuRecord = imuRec, imuHz = imuHz, posAlgo = posAlgo)
    // The tags array always lists DumpCollector.TAG_IDS, not anything returned by logStartAll.
    val resp = buildJsonObject {
        put("ok", JsonPrimitive(true))
        put("cmd", JsonPrimitive("START"))
        put("tags", JsonArray(
            DumpCollector.TAG_IDS.map { JsonPrimitive(it) }
        ))
    }
    call.respondJson(resp)
}
