/*
 * Models an anchor's serialized fields, each defaulted so absent JSON keys still decode.
 */
package com.zenvino.race.dataplane.models

import kotlinx.serialization.Serializable

@Serializable
data class Anchor(
    val dist: List<Double> = emptyList(),
    val gnss: Gnss? = null,
    val seq: Long? = null,
    val pos: List<Double>? = null,
)
