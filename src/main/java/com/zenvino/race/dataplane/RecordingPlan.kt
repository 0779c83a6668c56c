/*
 * Turns a JSON request body into a validated list of race steps in single, continuous or
 * saved-template mode. fromBody reads the mode and checks each duration with seconds. Template
 * races are checked by validateRaces. Bad input throws IllegalArgumentException.
 */
package com.zenvino.race.dataplane

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

internal data class RecordingPlan(
  val mode:String,
  val races:List<RaceStep>,
  val templateName:String?=null
) {
  companion object {
    /**
     * Only non-string JSON numbers from 0 to 86400 inclusive pass. A missing field, a quoted
     * number or a boolean fails the check.
     */
    fun seconds(value:JsonElement?,field:String):Double {
      val n=(value as? JsonPrimitive)?.takeIf{!it.isString}?.doubleOrNull
      require(n!=null&&n in 0.0..86_400.0){"$field must be between 0 and 86400 seconds"}
      return n
    }

    fun validateRaces(value:JsonElement?):List<RaceStep> {
      require(value is JsonArray&&value.size in 1..1_000){"A template must contain 1–1000 races"}
      return value.mapIndexed{i,item->
        val o=item as? JsonObject?:throw IllegalArgumentException("Race ${i+1} must be an object")
        val countdown=seconds(o["countdown_s"],"Race ${i+1} countdown")
        val post=seconds(o["post_record_s"],"Race ${i+1} post")
        require(countdown+post>0){"Race ${i+1} must have a positive duration"}
        RaceStep(countdown,post)
      }
    }

    fun fromBody(body:JsonObject,templates:JsonArray=JsonArray(emptyList())):RecordingPlan {
      // A missing or non-primitive mode falls back to single. Missing durations default to a 180 s
      // countdown and 0 s of post-recording.
      val mode=(body["mode"] as? JsonPrimitive)?.content ?: "single"
      return when(mode) {
        "single"->RecordingPlan(mode,listOf(RaceStep(seconds(body["countdown_s"]?:JsonPrimitive(180),"countdown_s"),
          seconds(body["post_record_s"]?:JsonPrimitive(0),"post_record_s"))))
        "continuous"->{
          val countdown=seconds(body["countdown_s"]?:JsonPrimitive(180),"countdown_s")
          val overlap=seconds(body["overlap_s"]?:JsonPrimitive(0),"overlap_s")
          val times=(body["times"] as? JsonPrimitive)?.takeIf{!it.isString}?.doubleOrNull
          // Fractional counts such as 2.5 fail the integer check.
          require(times!=null&&times in 1.0..1_000.0&&times==times.toInt().toDouble()){"times must be an integer between 1 and 1000"}
          require(countdown>overlap){"overlap must be less than countdown"}
          // The first race counts down the full countdown, and later races count down countdown
          // minus overlap. For example, countdown 180, overlap 30 and times 3 give (180,30),
          // (150,30), (150,30).
          RecordingPlan(mode,List(times.toInt()){RaceStep(if(it==0)countdown else countdown-overlap,overlap)})
        }
        "template"->{
          // Ids are compared as whole JSON elements, so 5 does not match "5". A template entry
          // that is not an object makes jsonObject throw.
          val t=templates.map{it.jsonObject}.firstOrNull{it["id"]==body["template_id"]}
            ?:throw IllegalArgumentException("Please select an existing template")
          RecordingPlan(mode,validateRaces(t["races"]),t["name"]?.jsonPrimitive?.content)
        }
        else->throw IllegalArgumentException("mode must be single, continuous or template")
      }
    }
  }
}
