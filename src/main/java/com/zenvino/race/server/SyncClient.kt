package com.zenvino.race.server

import android.util.Base64
import android.util.Log
import com.zenvino.race.dataplane.models.SyncConfig
import com.zenvino.race.dataplane.models.SyncReport
import com.zenvino.race.util.appJson
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.ClientRequestException
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsBytes
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Sync client: uploads local session, dump and config files to the
 * sync server, skipping files the server's manifest already lists
 * with the same size + sha1. Also lists, downloads and deletes
 * files on the server. Each upload POST to /api/sync/upload carries
 * its namespace, base_path and relative path explicitly.
 *
 * Transport: ktor-client-cio.
 */
class SyncClient(private val engine: ServerEngine) {

    private val client = HttpClient(CIO) {
        install(HttpTimeout) {
            requestTimeoutMillis = 120_000
            connectTimeoutMillis = 15_000
            socketTimeoutMillis = 120_000
        }
    }

    // Max concurrent uploads.
    private val concurrency = Semaphore(2)

    data class RemoteFile(
        val path: String,
        val size: Long,
        val sha1: String,
        val mtime: Long
    )

    /** Namespace for a request: explicit > configured > "default". */
    private fun nsOf(ns: String?): String =
        SyncConfig.validNamespace(ns)
            ?: SyncConfig.validNamespace(engine.syncConfig.namespace)
            ?: "default"

    /**
     * Walk sessions/ + dumps/ + config/ and upload every file the
     * server doesn't already have byte-for-byte (same size + sha1).
     * Returns a report of what was uploaded/skipped. Idempotent —
     * a second call uploads nothing.
     *
     * [onProgress] is invoked (done, total) after each file finishes
     * uploading, on whatever thread the uploads run on.
     */
    suspend fun syncAll(onProgress: ((done: Int, total: Int) -> Unit)? = null): SyncReport = withContext(Dispatchers.IO) {
        val started = System.currentTimeMillis() / 1000.0
        val cfg = engine.syncConfig
        if (cfg.token.isBlank()) {
            return@withContext SyncReport(false, started, started,
                errors = listOf("no sync token configured (set it in the Sync panel)"))
        }
        val baseUrl = cfg.url.trimEnd('/')
        val ns = nsOf(null)

        val remote: Map<String, Pair<Long, String>> =
            try { fetchManifest(baseUrl, cfg.token, ns) }
            catch (e: Throwable) {
                Log.w(TAG, "manifest fetch failed: ${e.message}")
                return@withContext SyncReport(false, started,
                    System.currentTimeMillis() / 1000.0,
                    errors = listOf("cannot reach sync server: ${e.message ?: e}"))
            }

        var uploaded = 0
        var skipped = 0
        var failed = 0
        var bytes = 0L
        val errors = mutableListOf<String>()

        val candidates = collectCandidates()

        // Filter to what actually needs uploading (skip-if-already-
        // there, keyed by "<base>/<rel>"), then upload the rest one
        // after another, each holding a permit of the shared
        // semaphore. total/done are counted after the skip-check.
        val toUpload = candidates.filter { c ->
            val key = "${c.base}/${c.rel}"
            if (c.file.isFile) {
                val size = c.file.length()
                val sha = sha1(c.file)
                remote[key]?.let { it.first == size && it.second == sha } != true
            } else false
        }
        skipped = candidates.size - toUpload.size
        val total = toUpload.size
        val doneCount = AtomicInteger(0)
        coroutineScope {
            toUpload.forEach { c ->
                concurrency.acquire()
                try {
                    val key = "${c.base}/${c.rel}"
                    val ok = try {
                        uploadOne(baseUrl, cfg.token, ns, c)
                    } catch (e: Throwable) {
                        Log.w(TAG, "upload $key failed: ${e.message}")
                        errors += "$key: ${e.message ?: e}"
                        false
                    }
                    if (ok) { uploaded++; bytes += c.file.length() } else failed++
                    val now = doneCount.incrementAndGet()
                    onProgress?.invoke(now, total)
                } finally {
                    concurrency.release()
                }
            }
        }

        if (errors.size > 16) {
            // Cap the error list.
            val keep = errors.take(16)
            errors.clear(); errors.addAll(keep)
            errors.add("$failed failures total)")
        }

        SyncReport(
            ok = failed == 0,
            startedTs = started,
            finishedTs = System.currentTimeMillis() / 1000.0,
            uploaded = uploaded,
            skipped = skipped,
            failed = failed,
            bytes = bytes,
            errors = errors
        )
    }

    // Release the CIO HttpClient; failures while closing are ignored.
    fun close() {
        try {
            client.close()
        } catch (_: Throwable) {
        }
    }

    /** Fetch the server's file list for this namespace.
     * Returns the entries of the `files` array; a missing array
     * returns empty. */
    suspend fun listRemoteFiles(ns: String? = null): List<RemoteFile> = withContext(Dispatchers.IO) {
        val cfg = engine.syncConfig
        if (cfg.token.isBlank()) throw RuntimeException("no sync token configured")
        val baseUrl = cfg.url.trimEnd('/')
        val resp = client.get("$baseUrl/api/sync/manifest") {
            header("Authorization", "Bearer ${cfg.token}")
            url { parameters.append("ns", nsOf(ns)) }
        }
        if (resp.status != HttpStatusCode.OK)
            throw RuntimeException("manifest HTTP ${resp.status.value}")
        val root = parseJsonObject(resp)
        val arr = root["files"]?.jsonArray ?: JsonArray(emptyList())
        arr.mapNotNull { f ->
            val o = f.jsonObject
            val path = o["path"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val size = o["size"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
            val sha = o["sha1"]?.jsonPrimitive?.content ?: return@mapNotNull null
            val mtime = o["mtime"]?.jsonPrimitive?.longOrNull ?: 0L
            RemoteFile(path = path, size = size, sha1 = sha, mtime = mtime)
        }
    }

    /** List the server's namespace directories from
     * GET /api/sync/namespaces.
     * Throws on missing-token / HTTP error. */
    suspend fun listNamespaces(): List<String> = withContext(Dispatchers.IO) {
        val cfg = engine.syncConfig
        if (cfg.token.isBlank()) throw RuntimeException("no sync token configured")
        val baseUrl = cfg.url.trimEnd('/')
        val resp = client.get("$baseUrl/api/sync/namespaces") {
            header("Authorization", "Bearer ${cfg.token}")
        }
        if (resp.status != HttpStatusCode.OK)
            throw RuntimeException("namespaces HTTP ${resp.status.value}")
        val root = parseJsonObject(resp)
        root["namespaces"]?.jsonArray?.mapNotNull { it.jsonPrimitive.content } ?: emptyList()
    }

    /** Pull a single file from the server and write it to [dest].
     * Verifies the SHA-1 of the downloaded bytes against
     * [expectedSha1] before moving into place — on mismatch nothing
     * is written and an exception is thrown. [dest] is only
     * written on success. */
    suspend fun downloadFile(relPath: String, expectedSha1: String, dest: File, ns: String? = null): Unit =
        withContext(Dispatchers.IO) {
            val cfg = engine.syncConfig
            if (cfg.token.isBlank()) throw RuntimeException("no sync token configured")
            val baseUrl = cfg.url.trimEnd('/')
            val resp = client.get("$baseUrl/api/sync/data/${nsOf(ns)}/$relPath") {
                header("Authorization", "Bearer ${cfg.token}")
            }
            if (resp.status != HttpStatusCode.OK)
                throw RuntimeException("download HTTP ${resp.status.value}")
            val bytes: ByteArray = resp.bodyAsBytes()
            val got = sha1Bytes(bytes)
            if (got != expectedSha1) {
                throw RuntimeException("sha1 mismatch for $relPath")
            }
            // Skip if an identical file (same size + sha1) is already there.
            if (dest.isFile && dest.length() == bytes.size.toLong() && sha1(dest) == got) return@withContext
            dest.parentFile?.mkdirs()
            val tmp = File(dest.parentFile, "." + dest.name + ".tmp")
            try {
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(dest)) {
                    tmp.copyTo(dest, overwrite = true); tmp.delete()
                }
            } catch (e: Throwable) {
                tmp.delete(); throw e
            }
        }

    /** Ask the server to delete a session. */
    suspend fun deleteRemoteSession(id: String, ns: String? = null): Unit =
        withContext(Dispatchers.IO) {
            val cfg = engine.syncConfig
            if (cfg.token.isBlank()) throw RuntimeException("no sync token configured")
            val baseUrl = cfg.url.trimEnd('/')
            val resp = client.delete("$baseUrl/api/sync/sessions/${nsOf(ns)}/$id") {
                header("Authorization", "Bearer ${cfg.token}")
            }
            if (resp.status != HttpStatusCode.OK)
                throw RuntimeException("delete HTTP ${resp.status.value}")
        }

    // ---- internals ----

    private suspend fun fetchManifest(baseUrl: String, token: String, ns: String):
        Map<String, Pair<Long, String>> {
        val resp = client.get("$baseUrl/api/sync/manifest") {
            header("Authorization", "Bearer $token")
            url { parameters.append("ns", ns) }
        }
        if (resp.status != HttpStatusCode.OK)
            throw RuntimeException("manifest HTTP ${resp.status.value}")
        val root = parseJsonObject(resp)
        val arr = root["files"]?.jsonArray ?: JsonArray(emptyList())
        // Map each listed path to its (size, sha1).
        val out = HashMap<String, Pair<Long, String>>(arr.size)
        for (f in arr) {
            val o = f.jsonObject
            val path = o["path"]?.jsonPrimitive?.content ?: continue
            val size = o["size"]?.jsonPrimitive?.longOrNull ?: continue
            val sha = o["sha1"]?.jsonPrimitive?.content ?: continue
            out[path] = size to sha
        }
        return out
    }

    private suspend fun uploadOne(
        baseUrl: String, token: String, ns: String, p: Pending
    ): Boolean {
        val data = p.file.readBytes()
        val sha1 = sha1Bytes(data)
        val b64 = Base64.encodeToString(data, Base64.NO_WRAP)
        val body = buildJsonObject {
            put("namespace", ns)
            put("base_path", p.base)
            put("path", p.rel)
            put("size", data.size)
            put("sha1", sha1)
            put("content_base64", b64)
        }
        var attempt = 0
        while (attempt < 3) {
            val resp = try {
                client.post("$baseUrl/api/sync/upload") {
                    header("Authorization", "Bearer $token")
                    contentType(ContentType.Application.Json)
                    setBody(body.toString())
                }
            } catch (e: ClientRequestException) {
                // 4xx — permanent; surface immediately
                throw RuntimeException("HTTP ${e.response.status.value}", e)
            } catch (e: Throwable) {
                if (attempt == 2) throw e
                delay(1_000L * (attempt + 1))
                attempt++
                continue
            }
            if (resp.status == HttpStatusCode.OK) return true
            // 4xx is permanent; don't retry
            if (resp.status.value in 400..499)
                throw RuntimeException("HTTP ${resp.status.value} (will not retry)")
            attempt++
        }
        return false
    }

    private fun collectCandidates(): List<Pending> {
        // Sessions (sessions/<sid>/...), dumps and config; each file
        // carries its base folder name for the upload's base_path.
        val out = mutableListOf<Pending>()
        engine.sessionsRoot.listFiles()?.forEach { dir ->
            if (!dir.isDirectory) return@forEach
            addTree(dir, "sessions", dir.name, out)
        }
        // The skipTemp filter excludes *.partial — those are mid-stream temps.
        addTree(engine.dumpsRoot, "dumps", "", out, skipTemp = true)
        addTree(engine.configRoot, "config", "", out)
        return out
    }

    private fun addTree(
        dir: File, base: String, relPrefix: String, out: MutableList<Pending>,
        skipTemp: Boolean = false,
    ) {
        dir.listFiles()?.forEach { c ->
            val n = c.name
            if (n.startsWith(".") || n.endsWith(".tmp") ||
                n.endsWith(".progress") ||
                (skipTemp && n.endsWith(".partial"))) return@forEach
            val rel = if (relPrefix.isEmpty()) n else "$relPrefix/$n"
            if (c.isDirectory) addTree(c, base, rel, out, skipTemp)
            else if (c.isFile) out += Pending(c, base, rel)
        }
    }

    private data class Pending(val file: File, val base: String, val rel: String)

    private fun sha1(f: File): String {
        val md = MessageDigest.getInstance("SHA-1")
        f.inputStream().use { ins ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = ins.read(buf); if (n <= 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().toHex()
    }

    private fun sha1Bytes(b: ByteArray): String = MessageDigest.getInstance("SHA-1").digest(b).toHex()

    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            val i = b.toInt() and 0xff
            sb.append(HEX[i ushr 4]).append(HEX[i and 0x0f])
        }
        return sb.toString()
    }

    private suspend fun parseJsonObject(response: HttpResponse): JsonObject {
        val text = response.bodyAsText()
        return appJson.parseToJsonElement(text) as JsonObject
    }

    companion object {
        private const val TAG = "SyncClient"
        private val HEX = "0123456789abcdef".toCharArray()
    }
}
