package com.zenvino.race.dataplane.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Describes a single Tag entity.
 */
@Serializable
data class Tag(
    val uwb: List<Double>? = null,
    val vel: List<Double>? = null,
    val gnss: Gnss? = null,
    val batt: Double = 0.0,
    val seq: Long? = null,
    val dist: List<Double>? = null,
    val rssi: List<Double>? = null,
    @SerialName("line_dev") val lineDev: Double? = null,
    val trail: List<List<Double>>? = null
)
