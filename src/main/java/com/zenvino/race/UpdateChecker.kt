/*
 * Fetches a JSON version manifest over HTTP, validates it into an UpdateInfo and caches the result
 * so repeated status requests avoid the network. Failed checks are cached too, as a null result.
 * getStatus first reads the volatile cache without locking. On a miss it takes refreshMutex,
 * checks the cache again, and only then fetches on the IO dispatcher and stores a new
 * CachedUpdate. fetchLatestUpdate turns any HTTP or parse failure into null, and parseManifest
 * rejects a manifest with any invalid field, so callers get either a complete UpdateInfo or null.
 */
package com.zenvino.race

import android.util.Log
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

private const val UPDATE_CHECKER_TAG = "UpdateChecker"

object UpdateChecker {
    /**
     * Pairs the last fetch result with the time it was taken; a null latest marks a failed or
     * rejected check.
     */
    internal data class CachedUpdate(
        val latest: UpdateInfo?,
        val checkedAtEpochMs: Long
    ) {
        // Failed checks are cached for a shorter time than successful ones.
        fun isFresh(nowEpochMs: Long): Boolean {
            val ageMs = nowEpochMs - checkedAtEpochMs
            val ttlMs = if (latest == null) FAILURE_CACHE_TTL_MS else SUCCESS_CACHE_TTL_MS
            // A negative age, from the clock moving backwards, counts as stale. Example: a failure
            // checked 61,000 ms ago is past the 60,000 ms failure TTL and is stale, while a
            // success of the same age is still within its 900,000 ms TTL.
            return ageMs in 0..ttlMs
        }
    }

    private const val VERSION_MANIFEST_URL = "https://downloads.example/app/version.json"
    private const val SUCCESS_CACHE_TTL_MS = 15 * 60 * 1000L
    private const val FAILURE_CACHE_TTL_MS = 60 * 1000L
    private const val CONNECT_TIMEOUT_MS = 5_000
    private const val READ_TIMEOUT_MS = 10_000
    private val json = Json { ignoreUnknownKeys = true }
    private val refreshMutex = Mutex()

    @Volatile
    private var cachedUpdate: CachedUpdate? = null

    suspend fun getStatus(
        currentVersionName: String,
        currentVersionCode: Int,
        forceRefresh: Boolean = false
    ): UpdateStatusSnapshot {
        // This snapshot is taken before locking so a forced refresh can later tell whether another
        // caller replaced the cache while it waited.
        val cachedBeforeLock = cachedUpdate
        val now = System.currentTimeMillis()

        if (cachedBeforeLock != null && cachedBeforeLock.isFresh(now) && !forceRefresh) {
            return UpdateStatusSnapshot(
                currentVersionName = currentVersionName,
                currentVersionCode = currentVersionCode,
                latest = cachedBeforeLock.latest,
                checkedAtEpochMs = cachedBeforeLock.checkedAtEpochMs
            )
        }

        val cached = refreshMutex.withLock {
            val cachedDuringLock = cachedUpdate
            // Checked again under the lock because another caller may have refreshed the cache
            // while this one was waiting.
            if (cachedDuringLock != null && cachedDuringLock.isFresh(System.currentTimeMillis()) && !forceRefresh) {
                return@withLock cachedDuringLock
            }
            // Another caller already refreshed while this one waited for the lock.
            if (forceRefresh && cachedDuringLock != null && cachedDuringLock !== cachedBeforeLock) {
                // A cache that was null before the lock also counts as replaced, since null is
                // never identical to a new entry.
                return@withLock cachedDuringLock
            }
            // The blocking network call runs while the mutex is still held, so callers of
            // getStatus run at most one fetch at a time.
            withContext(Dispatchers.IO) {
                CachedUpdate(
                    latest = fetchLatestUpdate(),
                    checkedAtEpochMs = System.currentTimeMillis()
                ).also { fresh ->
                    cachedUpdate = fresh
                }
            }
        }

        return UpdateStatusSnapshot(
            currentVersionName = currentVersionName,
            currentVersionCode = currentVersionCode,
            latest = cached.latest,
            checkedAtEpochMs = cached.checkedAtEpochMs
        )
    }

    fun fetchLatestUpdate(): UpdateInfo? {
        var connection: HttpURLConnection? = null
        return try {
            val activeConnection = (URL(VERSION_MANIFEST_URL).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
                instanceFollowRedirects = true
                useCaches = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("User-Agent", "hksi_app-android")
            }
            connection = activeConnection

            // Any status other than 200, including other 2xx codes, is a failure; the finally
            // block still disconnects after this early return.
            if (activeConnection.responseCode != HttpURLConnection.HTTP_OK) {
                activeConnection.errorStream?.close()
                return null
            }

            activeConnection.inputStream.bufferedReader().use(BufferedReader::readText)
                .let(::parseManifest)
        } catch (error: Exception) {
            // Network, timeout and I/O errors are logged and returned as null, which getStatus
            // caches for the shorter failure TTL.
            Log.w(UPDATE_CHECKER_TAG, "Version manifest check failed", error)
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Every field must pass its check or the whole manifest yields null; runCatching also turns
     * malformed JSON into null.
     */
    internal fun parseManifest(payload: String): UpdateInfo? = runCatching {
        val obj = json.parseToJsonElement(payload) as? JsonObject ?: return@runCatching null
        val versionName = obj.requiredString("versionName")
            ?.trim()
            ?.takeIf(String::isNotEmpty)
            ?: return@runCatching null
        // Only an unquoted JSON number that fits in an Int is accepted: "12" as a string, 12.5 or
        // 3000000000 all give null.
        val versionCode = (obj["versionCode"] as? JsonPrimitive)
            ?.takeUnless { primitive -> primitive.isString }
            ?.intOrNull
            ?: return@runCatching null
        // Notes are neither trimmed nor required to be non-empty.
        val notes = obj.requiredString("notes") ?: return@runCatching null
        // The URL must parse and use the https scheme, so an http link rejects the manifest.
        val apkUrl = obj.requiredString("apkUrl")
            ?.trim()
            ?.takeIf(::isHttpsUrl)
            ?: return@runCatching null
        UpdateInfo(
            versionName = versionName,
            versionCode = versionCode,
            notes = notes,
            apkUrl = apkUrl
        )
    }.getOrNull()

    /**
     * Returns content only for JSON string values; numbers, booleans, JSON null, objects, arrays
     * or a missing key give null.
     */
    private fun JsonObject.requiredString(key: String): String? {
        val primitive = this[key] as? JsonPrimitive ?: return null
        return primitive.takeIf { it.isString }?.content
    }

    /**
     * A value that URL cannot parse throws, and that is treated as not HTTPS.
     */
    private fun isHttpsUrl(value: String): Boolean = runCatching {
        val protocol = URL(value).protocol
        protocol.equals("https", ignoreCase = true)
    }.getOrDefault(false)

    /**
     * The comparison is strictly greater, so equal version codes mean no update is available.
     */
    internal fun isUpdateAvailable(remoteVersionCode: Int, currentVersionCode: Int): Boolean =
        remoteVersionCode > currentVersionCode
}
