/*
 * Starts a recording session from an HTTP JSON body: it validates the wind and timing fields,
 * starts the recorder, and saves the current target, start line, athletes and roster with the
 * session. It then copies the recorder status into shared engine state, pushes the start-line
 * downlink, logs a start-all command, broadcasts the timer and a snapshot, and replies with the
 * status. Later steps read the recorder status, so they must run after the recorder starts.
 */
package com.zenvino.race.server

import com.zenvino.race.dataplane.models.RosterEntry
import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.dataplane.models.Target
import com.zenvino.race.util.appJson
import io.ktor.http.HttpStatusCode
import io.ktor.server.routing.RoutingContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

suspend fun RoutingContext.startSession(engine: ServerEngine) {
    // A null body becomes an empty object, so the required wind fields then fail with 400 instead
    // of throwing.
    val body = call.receiveJsonBody() ?: buildJsonObject { }

    // doubleOrNull parses the primitive's text, so a quoted "5" counts as 5.0, while a non-numeric
    // string or JSON null counts as missing.
    val windSpeedVal = body["wind_speed"]?.jsonPrimitive?.doubleOrNull
    if (windSpeedVal == null) {
        call.respondError(HttpStatusCode.BadRequest, "wind_speed is required"); return
    }
    if (windSpeedVal < 0) {
        call.respondError(HttpStatusCode.BadRequest, "wind_speed must be non-negative"); return
    }

    val windDirVal = body["wind_direction"]?.jsonPrimitive?.doubleOrNull
    if (windDirVal == null) {
        call.respondError(HttpStatusCode.BadRequest, "wind_direction is required"); return
    }
    // Both ends are accepted, so 0 and 360 both pass.
    if (windDirVal < 0 || windDirVal > 360) {
        call.respondError(HttpStatusCode.BadRequest, "wind_direction must be between 0 and 360"); return
    }

    // An absent or non-numeric value falls back to 180 seconds; 0 is allowed.
    val countdownS = body["countdown_s"]?.jsonPrimitive?.doubleOrNull ?: 180.0
    if (countdownS < 0) {
        call.respondError(HttpStatusCode.BadRequest, "countdown_s must be non-negative"); return
    }
    val postRecordS = body["post_record_s"]?.jsonPrimitive?.doubleOrNull ?: 0.0
    if (postRecordS < 0) {
        call.respondError(HttpStatusCode.BadRequest, "post_record_s must be non-negative"); return
    }

    // Any non-zero integer, such as 5 or -1, becomes 1, while a non-integer such as 1.5 yields
    // null and so becomes 0.
    val imuRecord = if ((body["imu_record"]?.jsonPrimitive?.intOrNull ?: 0) != 0) 1 else 0
    // Negative rates clamp to 0, so -10 becomes 0.
    val imuHz = (body["imu_hz"]?.jsonPrimitive?.intOrNull ?: 0).coerceAtLeast(0)
    val posAlgo = if ((body["pos_algo"]?.jsonPrimitive?.intOrNull ?: 0) != 0) 1 else 0

    val sid = engine.recorder.start(
        requestedId = body["session_id"]?.jsonPrimitive?.content,
        windSpeed = windSpeedVal,
        windDirection = windDirVal,
        countdownS = countdownS,
        postRecordS = postRecordS,
        imuRecord = imuRecord,
        imuHz = imuHz,
    )

    // Persist static session config snapshot
    runCatching {
        // runCatching discards any failure here, so a config write error does not stop the session
        // from starting. A missing target or start line is written as JSON null.
        val tgt = engine.state.target
        val sl = engine.state.startLine
        val zm = engine.state.athletes()
        engine.recorder.writeSessionConfig(
            targetJson = tgt?.let { appJson.encodeToJsonElement(Target.serializer(), it) } ?: JsonNull,
            startLineJson = sl?.let { appJson.encodeToJsonElement(StartLine.serializer(), it) } ?: JsonNull,
            athletesJson = buildJsonObject { zm.forEach { (k, v) -> put(k, JsonPrimitive(v)) } },
            rosterJson = appJson.encodeToJsonElement(ListSerializer(RosterEntry.serializer()), engine.state.roster),
        )
    }

    // Copying the status after start lets the later broadcasts and snapshot show the new
    // recording.
    engine.state.recording = engine.recorder.status

    // Forward downlink commands immediately
    engine.pushStartLineDownlink(engine.state.startLine)

    engine.logStartAll(
        recordingSessionId = engine.recorder.getActiveSessionIdNum(),
        imuRecord = imuRecord,
        imuHz = imuHz,
        posAlgo = posAlgo,
    )

    // Status is read again after the downlink and logging steps, so the response reflects them.
    val st = engine.recorder.status

    // Broadcast race_timer + snapshot
    engine.broadcastRaceTimerFromStatus()
    engine.broadcastSnapshot()

    // Null status fields are sent as explicit JSON null, and the IMU fields default to 0.
    call.respondJson(buildJsonObject {
        put("session_id", sid)
        put("active", st.active)
        put("event_count", st.eventCount)
        put("start_ts", st.startTs?.let { JsonPrimitive(it) } ?: JsonNull)
        put("wind_speed", st.windSpeed?.let { JsonPrimitive(it) } ?: JsonNull)
        put("wind_direction", st.windDirection?.let { JsonPrimitive(it) } ?: JsonNull)
        put("countdown_s", st.countdownS?.let { JsonPrimitive(it) } ?: JsonNull)
        put("post_record_s", st.postRecordS?.let { JsonPrimitive(it) } ?: JsonNull)
        put("gun_ts", st.gunTs?.let { JsonPrimitive(it) } ?: JsonNull)
        put("phase", st.phase?.let { JsonPrimitive(it) } ?: JsonNull)
        put("countdown_remain_s", st.countdownRemainS?.let { JsonPrimitive(it) } ?: JsonNull)
        put("post_remain_s", st.postRemainS?.let { JsonPrimitive(it) } ?: JsonNull)
        put("imu_record", st.imuRecord ?: 0)
        put("imu_hz", st.imuHz ?: 0)
        put("tag_cmd", "START")
    })
}
