/*
 * Equality compares both size and sha1, so either one differing counts as a change.
 */
package com.zenvino.race.server

data class SyncFingerprint(val size: Long, val sha1: String)
