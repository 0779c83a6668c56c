package com.zenvino.race.dataplane.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Recording status.
 *
 * Example: {"active": true, "session_id": "0411-ABC", "event_count": 456, "start_ts": 1744398000.0}
 */
@Serializable
data class RecordingInfo(
    val active: Boolean = false,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("event_count") val eventCount: Long = 0,
    @SerialName("start_ts") val startTs: Double? = null,

    // === Race countdown ===
    @SerialName("wind_speed")        val windSpeed: Double? = null,
    @SerialName("wind_direction")    val windDirection: Double? = null,
    @SerialName("countdown_s")       val countdownS: Double? = null,
    @SerialName("post_record_s")     val postRecordS: Double? = null,
    @SerialName("gun_ts")            val gunTs: Double? = null,
    val phase: String? = null,
    @SerialName("countdown_remain_s") val countdownRemainS: Double? = null,
    @SerialName("post_remain_s")     val postRemainS: Double? = null,

    // === IMU settings ===
    @SerialName("imu_record")        val imuRecord: Int? = null,
    @SerialName("imu_hz")            val imuHz: Int? = null,        // 取樣頻率
)
