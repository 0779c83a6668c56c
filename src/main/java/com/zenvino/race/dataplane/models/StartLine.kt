/*
 * Models a start line as one of two variants, serialized polymorphically so a class discriminator
 * names the variant in the output.
 */
package com.zenvino.race.dataplane.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed class StartLine {
    @Serializable
    @SerialName("anchors")
    data class Anchors(
        val left: Int,
        val right: Int
    ) : StartLine()

    /**
     * Left and right are coordinate lists whose length nothing here constrains.
     */
    @Serializable
    @SerialName("points_uwb")
    data class Points(
        val left: List<Double>,
        val right: List<Double>
    ) : StartLine()
}
