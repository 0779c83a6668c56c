/*
 * Serializable roster record holding a required name string and color string.
 */
package com.zenvino.race.dataplane.models

import kotlinx.serialization.Serializable

@Serializable
data class RosterEntry(
    val name: String,
    val color: String
)
