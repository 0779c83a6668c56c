package com.zenvino.race

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Immutable snapshot of where the app stands with its release feed:
 * the running version plus the most recent remote-version check, or `null`
 * when no check result is available.
 */
data class UpdateStatusSnapshot(
  val currentVersionName: String,
  val currentVersionCode: Int,
  /** `null` until the first check completes, or when the check itself failed. */
  val latest: UpdateInfo?,
  val checkedAtEpochMs: Long,
) {
  /** True only when there IS a remote check result and it's strictly newer than what's installed. */
  val updateAvailable: Boolean = latest != null && UpdateChecker.isUpdateAvailable(latest.versionCode, currentVersionCode)

  /** True when there is no remote check result to report. */
  val checkFailed: Boolean = latest == null

  /** Serializes the snapshot as JSON; fields of a missing check result are written as JSON null. */
  fun toJson(): JsonObject = buildJsonObject {
    // Every field of a missing check result is written as JSON null except notes, which becomes an
    // empty string.
    put("currentVersionName", currentVersionName)
    put("currentVersionCode", currentVersionCode)
    put("latestVersionName", latest?.versionName)
    put("latestVersionCode", latest?.versionCode)
    // False whenever latest is null, so a failed or pending check never reports an update.
    put("updateAvailable", updateAvailable)
    put("apkUrl", latest?.apkUrl)
    put("notes", latest?.notes ?: "")
    put("checkedAtEpochMs", checkedAtEpochMs)
    // Also true before any check has run; consumers cannot tell that apart from a failed check.
    put("checkFailed", checkFailed)
  }
}
