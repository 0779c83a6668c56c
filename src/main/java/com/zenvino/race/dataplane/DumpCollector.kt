package com.zenvino.race.dataplane

import android.util.Base64
import com.zenvino.race.util.appJson
import java.io.File
import java.io.FileWriter
import java.io.PrintWriter
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Host-side multi-tag sequential SD dump.
 *
 * The firmware dumps ONE tag at a time: the host sends `DUMP <tag>` and receives that tag's
 * chunks, the final one flagged `last`. This collector runs the whole queue automatically:
 * start tag N → append its chunks to the tag's CSV → on its last chunk (or a watchdog timeout)
 * advance to tag N+1 … → at the end merge the succeeded tags' CSVs into one file and keep the
 * per-tag succeeded/failed outcome.
 *
 * Every state transition runs under `synchronized(this)`, so
 *  - the watchdog cannot advance the same tag the chunk path just advanced,
 *  - a late chunk carrying the previous tag id cannot touch the *next* tag, and
 *  - [startRetry] cannot start while the active session is still dumping a tag.
 * Each tag lands in succeeded / failed without duplicates.
 *
 * ### Output
 * * Each tag → its own CSV `tag<N>_dump.csv` in the session dir (or in [root] when no session
 *   dir is bound).
 * * Plus ONE merged CSV (single header, queue order): `dump_all_<ts>.csv` under [root], or
 *   `dump.csv` in the session dir.
 * * `a0time` is the device's raw anchor0 time (empty for the sentinel `A0_NA`); the host never
 *   aligns it.
 *
 * ### CSV columns (HEADER)
 * `tag,off,rec,ts_us,tloc,a0time,session_id,d0,d1,d2,d3,rssi0..3,anchor_id,lat,lon,alt,
 *  speed_knots,fix_quality,satellites,ax,ay,az,gx,gy,gz,temp_c,byte_off,e01,e02,e03,e12,e13,e23`
 * * `off` is the byte offset of the chunk the record arrived in.
 * * Columns a record type does not define are left EMPTY (e.g. `rssi*` only on range, `lat/lon`
 *   only on gnss). The mesh record's anchor id is stored in the `anchor_id` column.
 * * `e01..e23` are the six distance edges of a geom_state record, as separate plain numbers;
 *   `csv()` still quotes defensively on a literal `,`/`"`/`\n`.
 * * `byte_off` is the record's own byte offset (chunk offset + position in the payload), or the
 *   chunk `off` when the record carries none.
 *
 * ### Resume
 * Next to each CSV a `tag<N>_dump.progress` file keeps recv/total/complete/next. A resume-mode
 * fetch continues each tag with `DUMP <tag> FROM <offset>`, appending to the existing CSV.
 */
class DumpCollector(
    private val root: File,
    private val tagIds: List<Int> = TAG_IDS,
    private val tagTimeoutMs: Long = 3000L,
    private val stallTimeoutMs: Long = 30000L,
    /**
     * Fired (off the lock) right after the collector advances off the active tag — either starting
     * the next queued tag or finalising the whole queue.
     */
    private val onAdvance: () -> Unit = {},
    /**
     * Fired (off the lock) once a whole session dump finalises — i.e. after `finalize` closes a
     * session that had a [Session.sessionDir] and a non-zero session id. Receives the session dir +
     * the succeeded/failed tags. Runs before [onAdvance].
     */
    private val onFinalize: (File, List<Int>, List<Int>) -> Unit = { _, _, _ -> },
) {
    /** Last finished queue's outcome, kept for `dump_status` polling. */
    private data class LastResult(
        val mergedPath: String?,
        val succeeded: List<Int>,
        val failed: List<Int>,
        val sessionId: Long = 0L,
        val sessionDir: File? = null,
    )

    /** Mutable state for the in-flight multi-tag session. null when idle. */
    private data class Session(
        val queue: List<Int>,
        var curIdx: Int = 0,
        var curTag: Int? = null,
        var curStartedMs: Long = 0L,
        var curLastChunkMs: Long = 0L,
        var mergedPath: String? = null,
        val succeeded: MutableList<Int> = mutableListOf(),
        val failed: MutableList<Int> = mutableListOf(),
        /**
         * Id of the session the dump is tied to, sent as `SESSION <id>` with every DUMP command.
         * 0 = unbound.
         */
        val sessionId: Long = 0L,
        /** Per-session dir holding the per-tag CSVs; null for an unbound dump (writes to [root]). */
        val sessionDir: File? = null,
        /**
         * Resume mode: per tag the collector continues from the offset the existing CSV / progress
         * file already holds (or starts at 0) and appends to the existing CSV. false = every tag's
         * CSV and progress file are deleted and each tag is fetched from 0.
         */
        val resumeMode: Boolean = false,
        /** Per-current-tag: true = FROM-resume (append), false = fresh from 0. */
        var curResume: Boolean = false,
        /** Per-current-tag: records already persisted before this fetch (progress seed). */
        var curRecvSeed: Int = 0,
        /** Per-current-tag: the tag's full record total (progress seed). */
        var curTotalSeed: Int = 0,
    )

    /** Active session, or null. Mutated under the collector's lock. */
    @Volatile
    private var session: Session? = null

    /** Last completed queue result, readable by [statusJson] after the session clears. */
    @Volatile
    private var lastResult: LastResult? = null

    // Per-active-tag transfer state.
    private var writer: PrintWriter? = null
    // Tag the open writer belongs to, separate from Session.curTag (the tag the queue waits for).
    // startNext nulls it so the first chunk of each tag opens a writer and seeds the counters.
    private var curTag: Int? = null
    private var recv = 0
    private var total = 0
    private var nextOff = 0L
    private var resume = false

    /** Chunks appended since the last flush — drives the periodic flush. */
    private var chunksSinceFlush = 0

    /** currentTimeMillis of the last flush, for the time-based flush bound. */
    private var lastFlushMs = 0L

    /** True once the active tag received a non-empty chunk. */
    private var gotData = false

    // Strict sequence tracking for binary chunks: dump id, next expected seq, and whether the
    // stream broke (wrong dump id, gap, or record-count mismatch).
    private var strictDumpId: Int? = null
    // The first accepted binary chunk of a tag must carry seq 1; each accepted chunk raises this
    // by one.
    private var expectedStrictSeq = 1L
    private var strictStreamInvalid = false

    init {
        // Created up front so the merged `dump_all_<ts>.csv` and unbound per-tag CSVs can be
        // written without checking for the dir.
        root.mkdirs()
    }

    /** The merged CSV of the running session, else of the last completed queue (null if none). */
    fun mergedFile(): File? = (session?.mergedPath ?: lastResult?.mergedPath)?.let { File(it) }

    /** Path the tag's CSV lives at: the session dir when bound, else the flat [root] file. */
    fun fileFor(tag: Int): File {
        // Resolves against the live session, so once finalize has cleared it the same tag maps to
        // the flat file in [root].
        val dir = session?.sessionDir ?: root
        return File(dir, "tag${tag}_dump.csv")
    }

    /**
     * Byte offset to FROM-continue [file] so the next fetch appends the missing bytes, or null
     * when there is nothing to resume from (absent / empty / header-only / no `byte_off` column).
     * Takes the `byte_off` of the last row that has one and adds that record's byte length
     * (from its `rec` type; 0 for an unknown type).
     */
    fun resumeOffset(file: File): Long? {
        if (!file.exists()) return null
        var lastByteOff: Long? = null
        var lastLen = 0
        file.bufferedReader(Charsets.UTF_8).use { br ->
            val lines = br.lineSequence().iterator()
            // An empty file has no header to find `byte_off` in, so there is nothing to resume.
            if (!lines.hasNext()) return null
            val header = lines.next().split(",").map { it.trim() }
            val idx = header.indexOf("byte_off")
            if (idx < 0) return null
            while (lines.hasNext()) {
                val cols = lines.next().split(",")
                // Rows with an empty or non-numeric `byte_off` are skipped, so the last row that
                // has one decides the offset.
                val v = cols.getOrNull(idx)?.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: continue
                lastByteOff = v
                val recIdx = header.indexOf("rec")
                // Example: last row `rec=imu`, `byte_off=960` gives 960 + 48 = 1008 as the FROM
                // offset. An `unk` row adds 0 because the map has no entry for it.
                lastLen = REC_LEN_BY_TYPE[if (recIdx >= 0) cols.getOrNull(recIdx).orEmpty() else ""] ?: 0
            }
        }
        // Still null when no data row had a `byte_off`, which the caller treats as 0.
        return lastByteOff?.plus(lastLen)
    }

    /** Durable per-tag progress file (`tag<N>_dump.progress`). Records the received record count,
     *  the `total`, whether the tag completed and the next offset; written periodically while
     *  chunks arrive and when the writer closes, so a resume can seed its counters from it. */
    private fun progressFile(tag: Int): File {
        val dir = session?.sessionDir ?: root
        return File(dir, "tag${tag}_dump.progress")
    }

    /** Read the progress file → {recv,total,complete,next} or null when absent/corrupt. */
    private fun readProgress(tag: Int): JsonObject? {
        val p = progressFile(tag)
        if (!p.exists()) return null
        return runCatching {
            // Any parse failure or non-object content makes the whole read null, so startNext
            // treats a corrupt file like a missing one.
            val o = appJson.parseToJsonElement(p.readText()).jsonObject
            buildJsonObject {
                put("recv", o["recv"]?.jsonPrimitive?.longOrNull ?: 0L)
                put("total", o["total"]?.jsonPrimitive?.longOrNull ?: 0L)
                // Only the literal `true` counts as complete. A missing or other value reads as
                // false.
                put("complete", o["complete"]?.jsonPrimitive?.content == "true")
                put("next", o["next"]?.jsonPrimitive?.longOrNull ?: 0L)
            }
        }.getOrNull()
    }

    /** Overwrite the progress file with the current counters. `next` = the offset the next fetch
     *  should resume from. Best-effort. */
    private fun writeProgress(tag: Int, recv: Int, total: Int, complete: Boolean, next: Long) {
        // Failures are swallowed, so the progress file can lag the CSV. startNext takes the larger
        // of the two offsets to cover that.
        runCatching {
            val p = progressFile(tag)
            p.writeText(
                buildJsonObject {
                    put("recv", recv.toLong()); put("total", total.toLong()); put("complete", complete); put("next", next)
                }.toString(),
            )
        }
    }

    /** Flush the append writer + persist the progress counter (the count must never run ahead of the
     *  data — both flush together). Gated so a long dump flushes every [FLUSH_EVERY_CHUNKS] chunks or
     *  [FLUSH_EVERY_MS], whichever first, unless [force]. */
    private fun flushProgress(tag: Int, force: Boolean = false) {
        val now = System.currentTimeMillis()
        // Example: with 8 chunks / 250 ms, a slow stream flushes on time and a fast one on count.
        // A forced flush ignores both.
        if (!force && chunksSinceFlush < FLUSH_EVERY_CHUNKS && now - lastFlushMs < FLUSH_EVERY_MS) return
        // CSV bytes reach the file before the counter is rewritten, so a crash leaves recv no
        // higher than the rows on disk.
        writer?.flush()
        writeProgress(tag, recv, total, progressComplete, nextOff)
        chunksSinceFlush = 0
        lastFlushMs = now
    }

    /** Data-row count (non-blank, excluding the header) of [file] — 0 if absent/empty/unreadable. */
    private fun countCsvRecords(file: File): Int {
        if (!file.exists()) return 0
        return runCatching {
            file.bufferedReader(Charsets.UTF_8).use { br ->
                val lines = br.lineSequence().iterator()
                if (lines.hasNext()) lines.next() // skip header
                var n = 0
                // Blank lines are not counted, so a trailing newline does not inflate the resume
                // seed.
                while (lines.hasNext()) if (lines.next().isNotBlank()) n++
                n
            }
        }.getOrDefault(0)
    }

    @Synchronized
    fun startAll(resume: Boolean, sendDownlink: (String) -> Unit): Boolean {
        // Only one queue at a time. A second call returns false without touching any file.
        if (session != null) return false
        val ts = timestamp()
        val merged = File(root, "dump_all_$ts.csv").absolutePath
        // Closing first persists the old tag's progress before the files are deleted or reused. It
        // also keeps an open writer from appending into a file deleted below.
        closeWriter()
        val q = tagIds.toList()
        if (!resume) {
            // Fresh dump: delete each tag's CSV and progress file so every tag starts from 0.
            for (tag in q) {
                // session is still null here, so fileFor resolves to [root]. A fresh unbound dump
                // clears only the flat files.
                fileFor(tag).delete()
                progressFile(tag).delete()
            }
        }
        // Cleared so statusJson reports `dumping` instead of the previous outcome.
        lastResult = null
        session = Session(queue = q, mergedPath = merged, resumeMode = resume)
        // Sends the first `DUMP` while still holding the lock, so no chunk can be processed
        // against a half-built session.
        startNext(sendDownlink)
        return true
    }

    @Synchronized
    fun startRetry(tag: Int, sendDownlink: (String) -> Unit): Boolean {
        if (tag !in tagIds) return false
        // Rejected only while a tag is in flight. A session between tags (curTag null) is replaced
        // by the retry.
        if (session?.curTag != null) return false
        // Retry the one tag in resume mode (never clobber its CSV), carrying over the previous
        // outcome without this tag.
        val prev = session
        // Reuses the existing merged path so the retry rewrites the same file. A new timestamped
        // path is made only when none is known.
        val merged = prev?.mergedPath ?: lastResult?.mergedPath
            ?: File(root, "dump_all_${timestamp()}.csv").absolutePath
        // The retried tag is removed from both lists so its new outcome is recorded exactly once.
        val succ = (prev?.succeeded ?: lastResult?.succeeded ?: emptyList()).filter { it != tag }
            .toMutableList()
        val fail = (prev?.failed ?: lastResult?.failed ?: emptyList()).filter { it != tag }
            .toMutableList()
        // Session id and dir come from the live session, else from the last finished queue, so a
        // retry after a session dump stays bound to that session. After an unbound queue it runs
        // unbound against [root].
        val sid = prev?.sessionId ?: lastResult?.sessionId ?: 0L
        val dir = prev?.sessionDir ?: lastResult?.sessionDir
        closeWriter()
        lastResult = null
        // resumeMode is forced on, so the retried tag appends to its CSV rather than deleting it.
        session = Session(
            queue = listOf(tag),
            mergedPath = merged,
            succeeded = succ,
            failed = fail,
            sessionId = sid,
            sessionDir = dir,
            resumeMode = true,
        )
        startNext(sendDownlink)
        return true
    }

    /**
     * Start a dump bound to a session: the per-tag CSVs and the merged `dump.csv` go into
     * [sessionDir], and [sessionId] is sent with every DUMP command. Returns false when a dump is
     * already running or [sessionId] is 0.
     *
     * @param resume continue from the per-tag CSVs already in [sessionDir]; false = delete them and
     * fetch every tag from 0.
     */
    @Synchronized
    fun startSessionDump(
        sessionDir: File,
        sessionId: Long,
        sendDownlink: (String) -> Unit,
        resume: Boolean = false,
    ): Boolean {
        if (session != null) return false
        // Id 0 means unbound in Session and in the `SESSION` suffix, so it cannot name a session
        // dump.
        if (sessionId == 0L) return false
        sessionDir.mkdirs()
        val merged = File(sessionDir, "dump.csv").absolutePath
        closeWriter()
        val q = tagIds.toList()
        if (!resume) {
            for (tag in q) {
                // Built from [sessionDir] directly because fileFor would resolve to [root] while
                // session is null.
                File(sessionDir, "tag${tag}_dump.csv").delete()
                File(sessionDir, "tag${tag}_dump.progress").delete()
            }
        }
        lastResult = null
        session = Session(
            queue = q, mergedPath = merged,
            sessionId = sessionId, sessionDir = sessionDir,
            resumeMode = resume,
        )
        // The first DUMP command already carries ` SESSION <id>`.
        startNext(sendDownlink)
        return true
    }

    /** Call periodically. Marks the current tag failed and advances when it timed out; returns the
     *  timed-out tag id (or null). */
    fun watchdogTick(sendDownlink: (String) -> Unit): Int? {
        var timedOutTag: Int? = null
        synchronized(this) {
            val s = session ?: return null
            val cur = s.curTag ?: return null
            // Its final chunk already decided the tag and that path advances it.
            if (cur in s.succeeded || cur in s.failed) return null
            val now = System.currentTimeMillis()
            // Before any data the tag gets tagTimeoutMs from its start; once data flows, the
            // budget is stallTimeoutMs from the last non-empty chunk.
            val deadline = if (gotData) {
                // Example with defaults: a tag that sent data at t keeps running until t + 30000
                // ms without another non-empty chunk.
                s.curLastChunkMs + stallTimeoutMs
            } else {
                // Example with defaults: a tag started at t with no data yet fails at t + 3000 ms.
                s.curStartedMs + tagTimeoutMs
            }
            if (now < deadline) return null
            // Tag timed out: mark it failed. Late chunks for it are dropped from here on.
            s.failed.add(cur)
            timedOutTag = cur
        }
        // Advance outside the session lock (advanceCurrent re-acquires it).
        advanceCurrent(sendDownlink)
        return timedOutTag
    }

    /** Feed a JSON dump chunk event: `id`, `off`, records as base64 `b64` (+ optional `plen`) or a
     *  `recs` array, and optional `dump_id`, `seq`, `next`, `total`, `last` (1 = final chunk). */
    fun appendChunk(event: JsonObject, sendDownlink: (String) -> Unit) {
        // A chunk without an integer `id` cannot be routed to a tag and is ignored.
        val id = event["id"]?.jsonPrimitive?.intOrNull ?: return
        val off = event["off"]?.jsonPrimitive?.longOrNull ?: 0L
        // `b64` carries the chunk payload as packed byte-protocol records, decoded here; otherwise
        // a `recs` array of already-decoded record objects is used as-is.
        val recs = event["b64"]?.let {
            val b64 = it.jsonPrimitive.content
            // plen = decoded payload byte length, used to trim the decoded buffer so trailing
            // bytes aren't parsed as a phantom record. -1 = no trim.
            val plen = event["plen"]?.jsonPrimitive?.intOrNull ?: -1
            // The chunk offset becomes each record's base, so every decoded record carries its own
            // `byte_off`.
            decodeDumpPayload(b64, plen, off)
        }
            ?: (event["recs"] as? JsonArray)?.let { arr -> arr.mapNotNull { e -> e as? JsonObject } }
            ?: emptyList()
        val dumpId = event["dump_id"]?.jsonPrimitive?.intOrNull
        val seq = event["seq"]?.jsonPrimitive?.longOrNull
        // Without `next`, the stored resume offset becomes this chunk's start rather than its end.
        val next = event["next"]?.jsonPrimitive?.longOrNull ?: off
        val hdrTotal = event["total"]?.jsonPrimitive?.longOrNull ?: 0L
        // Only the value 1 marks the final chunk. Any other value or a missing field means more
        // follows.
        val last = event["last"]?.jsonPrimitive?.intOrNull == 1
        // The JSON path runs without strict checks and without a declared record count.
        appendDecodedChunk(id, dumpId, seq, off, next, hdrTotal, last, null, recs, false, sendDownlink)
    }

    /**
     * Feed a binary [DumpWireChunk]. Unlike the JSON overload, dump id, sequence number and
     * declared record count are checked strictly.
     */
    fun appendChunk(chunk: DumpWireChunk, sendDownlink: (String) -> Unit) {
        // Passing the full size as plen means no trim: the binary frame already bounds the
        // payload.
        val recs = decodeDumpPayloadBytes(chunk.payload, chunk.payload.size, chunk.firstOffset)
        appendDecodedChunk(chunk.tagId, chunk.dumpId, chunk.seq, chunk.firstOffset, chunk.nextOffset, chunk.totalRecords, chunk.last, chunk.recordCount, recs, true, sendDownlink)
    }

    private fun appendDecodedChunk(id: Int, dumpId: Int?, seq: Long?, off: Long, next: Long, hdrTotal: Long, last: Boolean, declaredRecords: Int?, recs: List<JsonObject>, strictSequence: Boolean, sendDownlink: (String) -> Unit) {
        var terminal = false
        var duplicate = false
        synchronized(this) {
            // Drop frames for any tag other than the session's current one (e.g. a late chunk of a
            // tag the watchdog already gave up on).
            val s = session
            // Filtering applies only while a tag is in flight. With no session, or between tags,
            // any id is accepted and opens its own writer. A tag the watchdog already failed takes
            // no more chunks, since the watchdog advances it.
            if (s != null && s.curTag != null && (s.curTag != id || id in s.failed)) return
            if (curTag != id) {
                closeWriter()
                curTag = id
                openWriter(id)
                // Seed the counters from the resume state startNext stamped on the session.
                recv = if (s != null && s.curTag == id) s.curRecvSeed else 0
                total = if (s != null && s.curTag == id) s.curTotalSeed else 0
                nextOff = 0L
                gotData = false
                // Per-tag sequence/completeness trackers reset when a new tag opens — stale values
                // from a prior tag must never leak into the next tag.
                strictDumpId = null
                expectedStrictSeq = 1L
                strictStreamInvalid = false
                progressComplete = false
            }
            var accepted = true
            if (strictSequence) {
                val currentDumpId = strictDumpId
                if (currentDumpId == null) {
                    // The first binary chunk fixes the dump id for this tag, even when it is null.
                    strictDumpId = dumpId
                    expectedStrictSeq = 1L
                    strictStreamInvalid = false
                } else if (currentDumpId != dumpId) {
                    // A dump id change poisons the tag until a new tag opens. Such a tag can no
                    // longer pass as complete.
                    strictStreamInvalid = true
                    accepted = false
                }
                // A missing seq becomes -1, always below the expected value (≥ 1). The chunk is
                // therefore dropped as a duplicate.
                val incoming = seq ?: -1L
                if (accepted && incoming < expectedStrictSeq) {
                    // A repeated chunk is dropped without invalidating the stream. It also skips
                    // the final-chunk handling below, so a re-sent `last` frame cannot finish the
                    // tag twice.
                    duplicate = true
                    accepted = false
                } else if (accepted && incoming > expectedStrictSeq) {
                    strictStreamInvalid = true
                    accepted = false
                } else if (accepted) {
                    expectedStrictSeq += 1L
                }
                // Example: declared 5, decoded 4 (payload cut short or a record over 64 bytes)
                // invalidates the tag. The sequence counter has already advanced.
                if (declaredRecords != null && declaredRecords != recs.size) {
                    strictStreamInvalid = true
                    accepted = false
                }
            }
            // Rejected chunks write nothing, count nothing and do not refresh the stall timer.
            if (accepted) {
                val w = writer
                if (w != null) for (r in recs) w.println(row(id, off, r))
                recv += recs.size
                nextOff = next
                chunksSinceFlush++
                if (recs.isNotEmpty()) {
                    gotData = true
                    // Only non-empty chunks refresh the stall deadline, so a run of empty chunks
                    // still times out.
                    s?.curLastChunkMs = System.currentTimeMillis()
                }
            }
            // Example: 5_000_000_000 clamps to Int.MAX_VALUE and a negative value to 0.
            val clampedTotal = hdrTotal.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            // total only grows, so a chunk without `total` (read as 0) keeps the earlier value.
            if (clampedTotal > total) total = clampedTotal
            if (last && !duplicate) {
                // Example: recv 120 and total 120 with no strict break succeeds. recv 119 fails
                // even when the final chunk itself was accepted.
                val complete = !strictStreamInvalid && recv == total
                progressComplete = complete
                if (complete) markSucceeded(id) else markFailed(id)
                terminal = true
            }
            // Persist the count + periodic flush before the lock drops; forced on a final chunk
            // that isn't a duplicate.
            flushProgress(id, force = last && !duplicate)
        }
        // Advance OUTSIDE the lock: advanceCurrent locks internally.
        if (terminal) advanceCurrent(sendDownlink)
    }

    private fun markSucceeded(tag: Int): Boolean {
        val s = session ?: return false
        // Returns false on a repeat so the tag is never listed twice.
        if (tag in s.succeeded) return false
        s.succeeded.add(tag)
        return true
    }

    private fun markFailed(tag: Int) {
        val s = session ?: return
        if (tag !in s.failed) s.failed.add(tag)
    }

    private fun startNext(sendDownlink: (String) -> Unit) {
        val s = session ?: return
        // Past the end of the queue nothing is sent. advanceCurrent finalises instead.
        if (s.curIdx >= s.queue.size) return
        val tag = s.queue[s.curIdx]
        s.curTag = tag
        s.curStartedMs = System.currentTimeMillis()
        // Zeroed together with gotData so the watchdog measures from curStartedMs until data
        // arrives.
        s.curLastChunkMs = 0L
        closeWriter()
        // Forces the next chunk to reopen the writer and take the seeds set below.
        curTag = null
        gotData = false
        // Resume branch: only in resume mode; otherwise each tag restarts from 0.
        s.curResume = false
        s.curRecvSeed = 0
        s.curTotalSeed = 0
        var resumeOff = 0L
        if (s.resumeMode) {
            // Resume from the greater of the CSV byte-offset scan and the progress file's `next`.
            // A progress file marked complete seeds recv with its total; otherwise recv is the CSV
            // row count.
            val prog = readProgress(tag)
            val csvOff = resumeOffset(fileFor(tag)) ?: 0L
            // Example: CSV scan 1008, progress `next` 1200 gives FROM 1200. Both 0 means a fetch
            // from the start.
            resumeOff = maxOf(csvOff, prog?.get("next")?.jsonPrimitive?.longOrNull ?: 0L)
            if (resumeOff > 0L) {
                // total comes only from the progress file. Without one it stays 0 until a chunk
                // header supplies it.
                s.curTotalSeed = (prog?.get("total")?.jsonPrimitive?.longOrNull ?: 0L).toInt()
                val progComplete = prog?.get("complete")?.jsonPrimitive?.content == "true"
                // A tag already complete seeds recv with its total, so a resumed fetch that brings
                // no new records can still satisfy recv == total.
                s.curRecvSeed = if (progComplete) s.curTotalSeed else countCsvRecords(fileFor(tag))
                s.curResume = true
            }
        }
        // Mirrored into the writer-level fields so statusJson shows the resume state before the
        // first chunk arrives.
        recv = s.curRecvSeed
        total = s.curTotalSeed
        nextOff = resumeOff
        resume = s.curResume
        // Name the session when bound; FROM <resumeOff> asks only for the bytes past what is held.
        var cmd = "DUMP $tag"
        if (s.sessionId != 0L) cmd += " SESSION ${s.sessionId}"
        // Example: `DUMP 3 SESSION 42 FROM 1200`. An unbound fresh fetch is just `DUMP 3`.
        if (resumeOff > 0L) cmd += " FROM $resumeOff"
        // Runs under the collector's lock, because every caller of startNext holds it.
        sendDownlink(cmd)
    }

    private fun advanceCurrent(sendDownlink: (String) -> Unit) {
        val doStartNext: Boolean
        val doFinalize: Boolean
        synchronized(this) {
            val s = session ?: return
            closeWriter()
            // Advances after failures too: each tag gets one attempt per queue, and a failed tag
            // needs startRetry.
            s.curIdx++
            s.curTag = null
            doFinalize = s.curIdx >= s.queue.size
            doStartNext = !doFinalize
        }
        if (doStartNext) {
            // startNext needs the lock. onAdvance fires only after it is released.
            synchronized(this) { startNext(sendDownlink) }
            onAdvance()
        } else if (doFinalize) finalize(sendDownlink)
    }

    private fun finalize(sendDownlink: (String) -> Unit) {
        val snapshot: Session
        synchronized(this) {
            // A null session means another path already finalised this queue.
            val s = session ?: return
            closeWriter()
            // Snapshot under the lock so the merge below sees stable lists even if a retry
            // starts a new session meanwhile.
            snapshot = Session(
                queue = s.queue.toList(),
                curIdx = s.curIdx,
                mergedPath = s.mergedPath,
                succeeded = s.succeeded.toMutableList(),
                failed = s.failed.toMutableList(),
                sessionId = s.sessionId,
                sessionDir = s.sessionDir,
            )
            // Cleared before the merge, so a retry can start while the merge is still writing.
            session = null
        }
        // Merge happens OUTSIDE the lock — the per-tag CSVs are already on disk.
        val mergedPath = snapshot.mergedPath
        if (mergedPath != null) {
            // Merge errors are swallowed. The outcome is still recorded, even though the merged
            // file may be partial or absent.
            runCatching { mergeFiles(snapshot.succeeded, File(mergedPath), snapshot.sessionDir ?: root) }
        }
        // Persist the queue outcome for `dump_status` polls.
        lastResult = LastResult(snapshot.mergedPath, snapshot.succeeded.toList(), snapshot.failed.toList(), snapshot.sessionId, snapshot.sessionDir)
        // A bound session dump just closed — hand off to [onFinalize], off the dump lock.
        runCatching {
            val dir = snapshot.sessionDir
            if (dir != null && snapshot.sessionId != 0L) {
                onFinalize(dir, snapshot.succeeded.toList(), snapshot.failed.toList())
            }
        }
        onAdvance()
    }

    private fun mergeFiles(tags: List<Int>, dest: File, pertagDir: File) {
        // Rewritten from scratch each time. Rows follow the order of [tags], i.e. the order tags
        // succeeded in.
        dest.bufferedWriter(Charsets.UTF_8).use { w ->
            w.write(HEADER); w.newLine()
            for (tag in tags) {
                val f = File(pertagDir, "tag${tag}_dump.csv")
                // A succeeded tag without a CSV contributes no rows and does not abort the merge.
                if (!f.exists()) continue
                f.bufferedReader(Charsets.UTF_8).use { br ->
                    val lines = br.lineSequence().iterator()
                    if (lines.hasNext()) lines.next() // skip header
                    while (lines.hasNext()) { w.write(lines.next()); w.newLine() }
                }
            }
        }
    }

    @Synchronized
    fun closeWriter() {
        // Without an open writer there is nothing to persist, but the flush counter is still
        // reset.
        writer?.let {
            // Final flush + persisted counters so a tag that stops early leaves a progress file
            // consistent with its CSV.
            it.flush()
            curTag?.let { tag -> writeProgress(tag, recv, total, progressComplete, nextOff) }
            it.close()
        }
        writer = null
        chunksSinceFlush = 0
    }

    /** Set when the active tag's final chunk passed the completeness check — written to the progress
     *  file. Reset to false whenever a new tag opens. */
    private var progressComplete = false

    @Synchronized
    fun statusJson(): JsonObject = buildJsonObject {
        val s = session
        val last = lastResult
        put(
            "status",
            when {
                s != null -> "dumping"
                last != null -> "done"
                else -> "idle"
            }
        )
        val reportedTag = s?.curTag
        put("tag", reportedTag)
        // recv, total and off are per-writer fields, so after finalize they still show the last
        // tag's values.
        put("recv", recv)
        put("total", total)
        put("off", nextOff)
        put("path", reportedTag?.let { fileFor(it).absolutePath })
        put("resume", resume)
        // With no session running, the queue is rebuilt from the last result.
        val queue: List<Int> = s?.queue ?: last?.let { it.succeeded + it.failed } ?: emptyList()
        val good: List<Int> = s?.succeeded ?: last?.succeeded ?: emptyList()
        val bad: List<Int> = s?.failed ?: last?.failed ?: emptyList()
        put("queue", buildJsonArray { queue.forEach { add(it) } })
        put("n_total", queue.size)
        // When idle, cur_idx equals the queue size, reading as "all processed".
        put("cur_idx", s?.curIdx ?: queue.size)
        put("cur_tag", reportedTag)
        put("merged_path", s?.mergedPath ?: last?.mergedPath)
        put("succeeded", buildJsonArray { good.forEach { add(it) } })
        put("failed", buildJsonArray { bad.forEach { add(it) } })
        // Current session id + its per-session dir (0 / null when unbound or idle).
        put("session_id", s?.sessionId ?: 0L)
        put("session_dir", s?.sessionDir?.absolutePath)
    }

    // -- internals --------------------------------------------------------------

    private fun openWriter(tag: Int) {
        val f = fileFor(tag)
        // Always appends; the header is written only into a brand-new/empty file, so a resumed
        // CSV gets no duplicate header.
        val isNew = !f.exists() || f.length() == 0L
        writer = PrintWriter(FileWriter(f, true)).also { if (isNew) it.println(HEADER) }
        chunksSinceFlush = 0
        // The time-based flush bound counts from when the writer opened.
        lastFlushMs = System.currentTimeMillis()
        progressComplete = false
    }

    private fun timestamp(): String =
        SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    companion object {
        const val TAG_COUNT = 8

        /** Default tag ids: 0 until [TAG_COUNT]. */
        val TAG_IDS: List<Int> = (0 until TAG_COUNT).toList()

        private const val FLUSH_EVERY_CHUNKS = 8
        private const val FLUSH_EVERY_MS = 250L

        /**
         * CSV columns in row order. Per-type columns stay empty when the record type does not define
         * them; the six distance edges fill the tail only on a geom_state row. The mesh anchor id is
         * stored in anchor_id. `off` = chunk offset; `byte_off` = per-record byte offset (falls back to
         * `off` when the record carries none).
         */
        val COLUMNS: List<String> = listOf(
            "tag", "off", "rec", "ts_us", "tloc", "a0time", "session_id",
            "d0", "d1", "d2", "d3", "rssi0", "rssi1", "rssi2", "rssi3", "anchor_id",
            "lat", "lon", "alt", "speed_knots", "fix_quality", "satellites",
            "ax", "ay", "az", "gx", "gy", "gz", "temp_c", "byte_off",
            // Six distance edges as SEPARATE plain-number columns; filled only on a geom_state row.
            "e01", "e02", "e03", "e12", "e13", "e23",
        )
        val HEADER: String = COLUMNS.joinToString(",")

        // Record type ids of the byte protocol.
        private const val T_IMU = 1
        private const val T_RANGE = 2
        private const val T_MESH = 3
        private const val T_GNSS = 4
        private const val T_GEOM_STATE = 5
        /** A0 sentinel u32 = no anchor0 time; emitted as null. A0 is carried raw, never aligned. */
        private const val A0_NA = 0xFFFFFFFFL
        /** A record `ts` (µs) ABOVE this counts as UTC-locked; it sets the `tloc` flag. */
        private const val UTC_LOCK_THRESHOLD_US = 1_000_000_000_000_000L

        /** On-wire record-header size: type u8 · res u8 · plen u16 LE · ts i64 LE · a0 u32 LE · sid u32 LE. */
        private const val HDR_SIZE = 20

        /** Read [n] little-endian IEEE-754 f32 values starting at [off]. */
        private fun f32List(b: ByteArray, off: Int, n: Int): List<Float> {
            // wrap(b, off, len) positions the buffer at [off]. Each call reads the floats in order
            // and throws when the range exceeds the array. Callers check the size first.
            val bb = ByteBuffer.wrap(b, off, n * 4).also { it.order(ByteOrder.LITTLE_ENDIAN) }
            return List(n) { bb.float }
        }

    /** Read a u32 little-endian at [off] as an unsigned Long. */
    private fun u32(b: ByteArray, off: Int): Long =
        (b[off].toLong() and 0xFF) or
        ((b[off + 1].toLong() and 0xFF) shl 8) or
        ((b[off + 2].toLong() and 0xFF) shl 16) or
        ((b[off + 3].toLong() and 0xFF) shl 24)

    /** Read an i64 little-endian at [off]. */
    private fun i64(b: ByteArray, off: Int): Long = ByteBuffer.wrap(b, off, 8)
        .also { it.order(ByteOrder.LITTLE_ENDIAN) }.long

    /** Decode ONE typed record, keeping `ts`, the raw `a0` and the payload floats as-is. A payload
     *  that is too short, or an unknown type, yields a type-only `unk` record. */
    private fun decodeOneRec(t: Int, ts: Long, a0: Long, pl: ByteArray, sid: Long = 0L): JsonObject {
        // true unless a0 is the sentinel. The value is carried through unchanged either way.
        val hasA0 = a0 != A0_NA           // raw carry; never align
        // 1 = ts above the UTC-lock threshold, else 0. The `tloc` column.
        val tloc = if (ts > UTC_LOCK_THRESHOLD_US) 1 else 0
        // a0 is null when it is the sentinel so the CSV writer leaves the cell empty; else the raw u32.
        val a0v: JsonElement =
            if (hasA0) JsonPrimitive(a0) else JsonNull
        // Keeps the numeric type under `type`. The CSV shows only `rec=unk`, which adds no length
        // when resuming.
        fun unk() = buildJsonObject { put("t", "unk"); put("ts", ts); put("a0", a0v); put("sid", sid); put("type", t) }
        return when (t) {
            // Needs 28 bytes: seven floats.
            T_IMU -> if (pl.size >= 7 * 4) {
                val v = f32List(pl, 0, 7)   // f32 LE: a=[0..3), g=[3..6), temp=[6]
                buildJsonObject {
                    put("t", "imu"); put("ts", ts); put("tloc", tloc); put("a0", a0v); put("sid", sid)
                    put("a", JsonArray(v.subList(0, 3).map { JsonPrimitive(it) }))
                    put("g", JsonArray(v.subList(3, 6).map { JsonPrimitive(it) }))
                    put("tmp", v[6])
                }
            } else unk()
            T_RANGE -> if (pl.size >= 8 * 4) {
                val d = f32List(pl, 0, 4)
                // RSSI floats start at byte 16, after the four distances. Needs 32 bytes in total.
                val r = f32List(pl, 4 * 4, 4)  // NaN = no RSSI → empty cell
                buildJsonObject {
                    put("t", "range"); put("ts", ts); put("tloc", tloc); put("a0", a0v); put("sid", sid)
                    put("d", JsonArray(d.map { JsonPrimitive(it) }))
                    put("rssi", JsonArray(r.map { if (it.isNaN()) JsonNull else JsonPrimitive(it) }))
                }
            } else unk()
            T_MESH -> if (pl.size >= 5 * 4) {
                // Anchor id is byte 0. Bytes 1..3 are skipped and the distances start at byte 4.
                val anc = pl[0].toInt() and 0xFF
                val d = f32List(pl, 4, 4)
                buildJsonObject {
                    put("t", "mesh"); put("ts", ts); put("tloc", tloc); put("a0", a0v); put("sid", sid); put("anc", anc)
                    put("d", JsonArray(d.map { JsonPrimitive(it) }))
                }
            } else unk()
            T_GNSS -> if (pl.size >= 5 * 4) {
                val v = f32List(pl, 0, 4)      // f32 LE: lat=v[0], lon=v[1], alt=v[2], spd=v[3]
                // fix and sat are bytes 16 and 17. The 20-byte check covers them.
                val fix = pl[4 * 4].toInt() and 0xFF
                val sat = pl[4 * 4 + 1].toInt() and 0xFF
                buildJsonObject {
                    put("t", "gnss"); put("ts", ts); put("tloc", tloc); put("a0", a0v); put("sid", sid)
                    put("lat", v[0]); put("lon", v[1]); put("alt", v[2]); put("spd", v[3])
                    put("fix", fix); put("sat", sat)
                }
            } else unk()
            T_GEOM_STATE -> if (pl.size >= 6 * 4) {
                val e = f32List(pl, 0, 6)      // six distance edges
                buildJsonObject {
                    put("t", "geom_state"); put("ts", ts); put("tloc", tloc); put("a0", a0v); put("sid", sid)
                    put("edges", JsonArray(e.map { JsonPrimitive(it) }))
                }
            } else unk()
            else -> unk()
        }
    }

    /**
     * Decode a base64 chunk payload of packed byte-protocol records
     * `[type u8 · res u8 · plen u16 LE · ts i64 LE · a0 u32 LE · sid u32 LE · payload[plen]]`.
     * Stops at the first truncated header or a payload that is oversized or runs past the buffer.
     * [plen] is the decoded payload byte length; when it is within the buffer, the buffer is trimmed
     * to it so trailing bytes are not parsed as phantom records. Returns an empty list for an empty
     * or undecodable string.
     */
    fun decodeDumpPayload(b64: String, plen: Int = -1, baseOff: Long? = null): List<JsonObject> {
        if (b64.isEmpty()) return emptyList()
        // Any Throwable from the decoder yields an empty list instead of crashing the dump.
        val raw = runCatching { Base64.decode(b64, Base64.DEFAULT) }.getOrElse { return emptyList() }
        return decodeDumpPayloadBytes(raw, plen, baseOff)
    }

    internal fun decodeDumpPayloadBytes(raw: ByteArray, plen: Int = -1, baseOff: Long? = null): List<JsonObject> {
        // plen 0 trims to nothing and yields no records. -1 or a value past the buffer leaves it
        // whole.
        val b = if (plen in 0..raw.size) raw.copyOf(plen) else raw
        val out = mutableListOf<JsonObject>()
        var off = 0
        // A tail shorter than a full 20-byte header is ignored.
        while (off + HDR_SIZE <= b.size) {
            val t = b[off].toInt() and 0xFF
            val plenRec = (b[off + 2].toInt() and 0xFF) or ((b[off + 3].toInt() and 0xFF) shl 8)
            val ts = i64(b, off + 4)
            val a0 = u32(b, off + 12)
            val sid = u32(b, off + 16)
            // Record byte offset = the chunk's base offset + the record's position in the payload.
            val recByteOff = baseOff?.plus(off)
            off += HDR_SIZE
            // No known type needs more than 32 payload bytes. A larger or overrunning length stops
            // the decode of the whole rest of the chunk.
            if (plenRec > 64 || off + plenRec > b.size) break   // defensive: stop on an oversized or truncated payload
            val p = b.copyOfRange(off, off + plenRec); off += plenRec
            val rec = decodeOneRec(t, ts, a0, p, sid)
            out += if (recByteOff != null)
                // The decoded record is rebuilt with `byte_off` added as an extra key.
                buildJsonObject { for ((k, v) in rec) put(k, v); put("byte_off", recByteOff) }
            else rec
        }
        return out
    }

        /** Per-type record lengths (header + payload bytes). Used by [resumeOffset] to advance past
         *  the last-read row to the next byte. */
        private val REC_LEN_BY_TYPE = mapOf(
            "imu" to 48, "range" to 52, "mesh" to 40, "gnss" to 40, "geom_state" to 44,
        )
    }

    private fun row(tag: Int, off: Long, r: JsonObject): String {
        val t = r.str("t")
        val d = r["d"] as? JsonArray
        val rs = r["rssi"] as? JsonArray
        val a = r["a"] as? JsonArray
        val g = r["g"] as? JsonArray
        val ed = r["edges"] as? JsonArray
        // byte_off: decoded records carry their own offset; records without one fall back to the
        // chunk offset.
        val byteOff = r.str("byte_off")
        // Header-named map: filling by NAME (not position) means COLUMNS can grow without corrupting rows.
        val m = mapOf(
            "tag" to tag.toString(),
            "off" to off.toString(),          // chunk offset
            "rec" to t,
            "ts_us" to r.str("ts"),
            "tloc" to r.str("tloc"),          // 1 = ts above the UTC-lock threshold, else 0
            "a0time" to r.str("a0"),          // raw anchor0 (empty for sentinel A0_NA); never aligned
            "session_id" to r.str("sid"),
            "d0" to d.at(0), "d1" to d.at(1), "d2" to d.at(2), "d3" to d.at(3),
            "rssi0" to rs.at(0), "rssi1" to rs.at(1), "rssi2" to rs.at(2), "rssi3" to rs.at(3),
            "anchor_id" to r.str("anc"),
            "lat" to r.str("lat"),
            "lon" to r.str("lon"),
            "alt" to r.str("alt"),
            "speed_knots" to r.str("spd"),
            "fix_quality" to r.str("fix"),
            "satellites" to r.str("sat"),
            "ax" to a.at(0), "ay" to a.at(1), "az" to a.at(2),
            "gx" to g.at(0), "gy" to g.at(1), "gz" to g.at(2),
            "temp_c" to r.str("tmp"),
            "byte_off" to if (byteOff.isEmpty()) off.toString() else byteOff,
            // Six distance edges as separate plain columns; filled only on a geom_state row.
            "e01" to ed.at(0), "e02" to ed.at(1), "e03" to ed.at(2),
            "e12" to ed.at(3), "e13" to ed.at(4), "e23" to ed.at(5),
        )
        // Keys absent from the map (or not produced by this record type) become empty cells.
        return COLUMNS.joinToString(",") { csv(m[it].orEmpty()) }
    }

    // Absent keys, JsonNull and array or object values give an empty string.
    private fun JsonObject.str(key: String): String =
        (this[key] as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()

    // Covers a missing array, an index past its end and a JsonNull element.
    private fun JsonArray?.at(i: Int): String =
        (this?.getOrNull(i) as? JsonPrimitive)?.takeUnless { it is JsonNull }?.content.orEmpty()

    // Embedded quotes are doubled inside the quoted cell. Example: a"b becomes "a""b".
    private fun csv(v: String): String =
        if (v.contains(',') || v.contains('"') || v.contains('\n')) "\"" + v.replace("\"", "\"\"") + "\"" else v
}
