/*
 * Serializable target that is either an anchor referenced by id or an x, y point.
 */
package com.zenvino.race.dataplane.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * On decoding, the subclass is chosen by the serial name stored as its class discriminator.
 */
@Serializable
sealed class Target {
    @Serializable
    @SerialName("anchor")
    data class Anchor(val id: Int) : Target()
    
    @Serializable
    @SerialName("point_uwb")
    data class Point(val x: Double, val y: Double) : Target()
}
