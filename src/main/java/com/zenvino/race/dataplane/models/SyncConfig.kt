package com.zenvino.race.dataplane.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Cloud sync settings. autoUpload defaults to true, so automatic sync runs once a URL and a token
 * are saved.
 */
@Serializable
data class SyncConfig(
    val url: String = "",
    val token: String = "",
    val namespace: String = "default",
    @SerialName("auto_upload") val autoUpload: Boolean = true,
) {
    companion object {
        private val NAMESPACE_RE = Regex("^[a-z0-9][a-z0-9_-]{0,31}$")

        /** The namespace trimmed and lowercased, or null when it does not match [NAMESPACE_RE]. */
        fun validNamespace(ns: String?): String? =
            ns?.trim()?.lowercase()?.takeIf { NAMESPACE_RE.matches(it) }
    }
}
