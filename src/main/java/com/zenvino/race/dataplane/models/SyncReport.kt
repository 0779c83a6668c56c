package com.zenvino.race.dataplane.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Outcome of one sync run. Times are unix seconds; skipped counts files the server already held
 * with the same size and sha1.
 */
@Serializable
data class SyncReport(
    val ok: Boolean,
    @SerialName("started_ts") val startedTs: Double,
    @SerialName("finished_ts") val finishedTs: Double,
    val uploaded: Int = 0,
    val skipped: Int = 0,
    val failed: Int = 0,
    val bytes: Long = 0,
    val errors: List<String> = emptyList(),
)
