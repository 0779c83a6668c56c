/*
 * Holds one validated update entry read from the remote version manifest.
 */
package com.zenvino.race

data class UpdateInfo(val versionName: String, val versionCode: Int, val notes: String, val apkUrl: String)
