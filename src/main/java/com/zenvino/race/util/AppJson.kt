/*
 * Shared lenient JSON config that skips unknown keys and always writes defaults.
 */
package com.zenvino.race.util

import kotlinx.serialization.json.Json

val appJson: Json =
    Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
        isLenient = true
        // Polymorphic payloads name their subtype in a "type" field.
        classDiscriminator = "type"
        coerceInputValues = true
    }
