/*
 * Serializable replay state with snake_case wire names; every field has a default, so a partial or
 * empty object decodes to an inactive replay at speed 1.0.
 */
package com.zenvino.race.dataplane.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplayInfo(
    val active: Boolean = false,
    val paused: Boolean = false,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("position_s") val positionS: Double = 0.0,
    @SerialName("duration_s") val durationS: Double = 0.0,
    val speed: Double = 1.0,
    @SerialName("gun_offset_s") val gunOffsetS: Double? = null,
    @SerialName("has_target") val hasTarget: Boolean = false
)
