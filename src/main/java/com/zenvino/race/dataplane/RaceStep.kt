/*
 * Holds one race's countdown and post-record durations in seconds and writes them as snake_case
 * JSON.
 */
package com.zenvino.race.dataplane

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal data class RaceStep(val countdownS:Double,val postRecordS:Double) {
  fun json(): JsonObject = buildJsonObject { put("countdown_s",countdownS); put("post_record_s",postRecordS) }
}
