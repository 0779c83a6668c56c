@file:JvmName("SessionRecorderKt")

package com.zenvino.race.dataplane

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Double -> JsonElement, null -> JsonNull. */
private fun Double?.toJs(): JsonElement = if (this == null) JsonNull else JsonPrimitive(this)
