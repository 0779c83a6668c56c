/*
 * Serializable position fix; altitude falls back to 0.0 when the input omits it.
 */
package com.zenvino.race.dataplane.models

import kotlinx.serialization.Serializable

@Serializable
data class Gnss(
    val lat: Double,
    val lon: Double,
    val alt: Double = 0.0
)
