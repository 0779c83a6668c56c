package com.zenvino.race.dataplane

import com.zenvino.race.dataplane.models.Anchor
import com.zenvino.race.dataplane.models.Gnss
import com.zenvino.race.dataplane.models.RecordingInfo
import com.zenvino.race.dataplane.models.RosterEntry
import com.zenvino.race.dataplane.models.StartLine
import com.zenvino.race.dataplane.models.Tag
import com.zenvino.race.dataplane.models.Target
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Shared in-memory race state; the maps are guarded by a mutex. */
class RaceState {
    private val mutex = Mutex()
    private val anchors = LinkedHashMap<Int, Anchor>()
    private val tags = LinkedHashMap<Int, Tag>()
    private val athletes = LinkedHashMap<String, String>()

    // latest cmd-ack row per tag id: {cmd,seq,status,rec,ts,pending}
    private val tagLog = LinkedHashMap<Int, JsonObject>()
    // latest config-ack row per tag id: {cmd,seq,status,ts,pending}
    private val configLog = LinkedHashMap<Int, JsonObject>()
    // single-slot references, read and written without the mutex — hence @Volatile.
    @Volatile var startLine: StartLine? = null
    /** Null = unset. */
    @Volatile var target: Target? = null

    /**
     * Returns a shallow copy, so replacing a field on the result does not touch the stored tag.
     */
    suspend fun tag(id: Int): Tag? = mutex.withLock { tags[id]?.copy() }
    suspend fun anchor(id: Int): Anchor? = mutex.withLock { anchors[id]?.copy() }

    /** GNSS fix of the anchor; null when the anchor is absent or has no fix. */
    suspend fun anchorGnss(id: Int): Gnss? = mutex.withLock { anchors[id]?.gnss }

    data class Snapshot(
        val anchors: Map<String, Anchor>,
        val tags: Map<String, Tag>,
        val athletes: Map<String, String>,
        val startLine: StartLine?,
        val target: Target?,
        val recording: RecordingInfo,
        val tagLog: Map<String, JsonObject> = emptyMap(),
        val configLog: Map<String, JsonObject> = emptyMap(),
        val roster: List<RosterEntry> = emptyList(),
    )

    /**
     * Everything is taken under one lock, so anchors, tags, athletes and logs are consistent with
     * each other. startLine, target, recording and roster are separate volatile reads.
     */
    suspend fun snapshotMaps(): Snapshot = mutex.withLock {
        Snapshot(
            anchors.mapKeys { it.key.toString() }.mapValues { it.value.copy() },
            tags.mapKeys { it.key.toString() }.mapValues { it.value.copy() },
            LinkedHashMap(athletes),
            startLine, target,
            recording,
            tagLog.mapKeys { it.key.toString() },
            configLog.mapKeys { it.key.toString() },
            _roster,
        )
    }

    suspend fun athletes(): Map<String, String> = mutex.withLock { LinkedHashMap(athletes) }

    // ── cmd-ack log ──
    /** Pending per requested id: keep the prior row's seq and rec, null status,
        and pending=true. */
    suspend fun markTagLogPending(tagIds: Iterable<Int>, cmd: Int, ts: Double) {
        mutex.withLock {
            for (id in tagIds) {
                val prev = tagLog[id]
                tagLog[id] = buildJsonObject {
                    put("cmd", JsonPrimitive(cmd))
                    // Keeping the prior seq and rec lets the row still show the last acknowledged
                    // values while the new command is outstanding.
                    put("seq", prev?.get("seq") ?: JsonNull)
                    put("status", JsonNull)
                    put("rec", prev?.get("rec") ?: JsonNull)
                    put("ts", JsonPrimitive(ts))
                    put("pending", JsonPrimitive(true))
                }
            }
        }
    }

    suspend fun applyCmdAck(id: Int, cmd: Int?, seq: Long?, status: Int?, rec: Int?, ts: Double) {
        mutex.withLock {
            tagLog[id] = buildJsonObject {
                put("cmd", cmd?.let { JsonPrimitive(it) } ?: JsonNull)
                put("seq", seq?.let { JsonPrimitive(it) } ?: JsonNull)
                put("status", status?.let { JsonPrimitive(it) } ?: JsonNull)
                put("rec", rec?.let { JsonPrimitive(it) } ?: JsonNull)
                put("ts", JsonPrimitive(ts))
                // Acks overwrite the row wholesale, so cmd comes from the ack, not from the
                // preceding pending mark.
                put("pending", JsonPrimitive(false))
            }
        }
    }

    /** Tag ids with no terminal (non-pending) cmd ack row for this exact `cmd`
        (absent / different cmd / same cmd but pending). Preserves order, ACK-only —
        never reads rec. */
    suspend fun tagCmdPending(cmd: Int, tagIds: Iterable<Int>): List<Int> = mutex.withLock {
        tagIds.filter { id ->
            val log = tagLog[id]
            when {
                log == null -> true
                // An ack that arrived with a null or non-integer cmd never matches, so that tag
                // stays in the pending list.
                log["cmd"]?.jsonPrimitive?.intOrNull != cmd -> true
                // A row with no readable boolean `pending` counts as pending; only an explicit
                // false from an ack makes the tag settled.
                log["pending"]?.jsonPrimitive?.booleanOrNull != false -> true
                else -> false
            }
        }
    }

    suspend fun applyConfigAck(id: Int, cmd: Int?, seq: Long?, status: Int?, ts: Double) {
        mutex.withLock {
            configLog[id] = buildJsonObject {
                put("cmd", cmd?.let { JsonPrimitive(it) } ?: JsonNull)
                put("seq", seq?.let { JsonPrimitive(it) } ?: JsonNull)
                put("status", status?.let { JsonPrimitive(it) } ?: JsonNull)
                put("ts", JsonPrimitive(ts))
                put("pending", JsonPrimitive(false))
            }
        }
    }

    suspend fun markConfigLogPending(tagIds: Iterable<Int>, cmd: Int, ts: Double) {
        mutex.withLock {
            for (id in tagIds) {
                val prev = configLog[id]
                configLog[id] = buildJsonObject {
                    put("cmd", JsonPrimitive(cmd))
                    put("seq", prev?.get("seq") ?: JsonNull)
                    put("status", JsonNull)
                    put("ts", JsonPrimitive(ts))
                    put("pending", JsonPrimitive(true))
                }
            }
        }
    }

    // ── dataplane event → merge into maps ──
    suspend fun applyEvent(e: JsonObject) {
        val kind = e["type"]?.jsonPrimitive?.content
        // Events without an integer id are dropped, and unknown types fall through the `when`
        // without any effect.
        val id = e["id"]?.jsonPrimitive?.intOrNull ?: return
        when (kind) {
            "tag" -> {
                // Built outside the lock, and only the map write is locked. The whole Tag is
                // replaced, so vel is reset to null even if applyTagDirect set it.
                val entry = Tag(
                    uwb = e.doubleList("uwb"), vel = null,
                    gnss = e.gnss("gnss"),
                    batt = e["batt"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                    seq = e["seq"]?.jsonPrimitive?.longOrNull,
                    dist = e.doubleList("dist"),
                    rssi = e.doubleList("rssi"),
                    lineDev = e["line_dev"]?.jsonPrimitive?.doubleOrNull,
                )
                // Later writers win: a slower event can overwrite a newer one, because seq is
                // never compared here.
                mutex.withLock { tags[id] = entry }
            }
            "anchor" -> {
                val entry = Anchor(
                    dist = e.doubleList("dist") ?: emptyList(),
                    gnss = e.gnss("gnss"),
                    seq = e["seq"]?.jsonPrimitive?.longOrNull,
                )
                mutex.withLock { anchors[id] = entry }
            }
        }
    }

    // ── field-level writers ─────────────────────
    // Each updates a single field of one element. The no-create variants skip
    // (and return null) when the id has no existing entry.

    /** Ensure a Tag exists for [tid] and stamp its [seq]. */
    suspend fun ensureTag(tid: Int, seq: Long): Unit = mutex.withLock {
        // A new tag starts with batt 0.0; seq on an existing tag is overwritten whether it is
        // higher or lower.
        tags[tid] = (tags[tid] ?: Tag(uwb = null, gnss = null, batt = 0.0, seq = 0L)).copy(seq = seq)
    }

    /** Set the raw uwb on an EXISTING tag (no-create). */
    suspend fun setTagUwb(tid: Int, uwb: List<Double>?): Unit? = mutex.withLock {
        // A null result tells the caller nothing was written; Unit means the tag was updated.
        val t = tags[tid] ?: return@withLock null
        tags[tid] = t.copy(uwb = uwb)
    }

    /** Set the gnss fix on an EXISTING tag (no-create). */
    suspend fun setTagGnss(tid: Int, gnss: Gnss?): Unit? = mutex.withLock {
        val t = tags[tid] ?: return@withLock null
        tags[tid] = t.copy(gnss = gnss)
    }

    /** Set the batt on an EXISTING tag (no-create). */
    suspend fun setTagBatt(tid: Int, batt: Double): Unit? = mutex.withLock {
        val t = tags[tid] ?: return@withLock null
        tags[tid] = t.copy(batt = batt)
    }
    /** Replace the tag wholesale with [uwb], [vel] and [seq], keeping the previous
     *  entry's gnss and batt (0.0 when there was none). Returns the stored tag. */
    suspend fun applyTagDirect(tid: Int, uwb: List<Double>, vel: List<Double>?, seq: Long): Tag =
        mutex.withLock {
            val prev = tags[tid]
            // Only gnss and batt survive from the previous entry; any other Tag field falls back
            // to its default.
            val t = Tag(
                uwb = uwb, vel = vel, gnss = prev?.gnss,
                batt = prev?.batt ?: 0.0, seq = seq,
            )
            tags[tid] = t
            t
        }

    /** Set an anchor's [dist] + [gnss] (create-if-missing, OVERWRITE) and stamp
     *  its [seq]. */
    suspend fun setAnchor(aid: Int, dist: List<Double>, gnss: Gnss?, seq: Long?) = mutex.withLock {
        // Unlike setAnchorGnss, this creates or fully replaces the anchor.
        anchors[aid] = Anchor(dist = dist, gnss = gnss, seq = seq)
    }

    /** Set ONLY the anchor's gnss (no-create), without overwriting dist/seq.
     *  No existing entry ⇒ no-op. */
    suspend fun setAnchorGnss(aid: Int, gnss: Gnss?): Unit? = mutex.withLock {
        val a = anchors[aid] ?: return@withLock null
        anchors[aid] = a.copy(gnss = gnss)
    }

    /** Build the event JSON for one element from its current state —
     *  [type] "anchor"|"tag", stamped with [ts]. Null when the element is unknown. */
    suspend fun ctxEvent(type: String, id: Int, ts: Double): JsonObject? =
        mutex.withLock {
            when (type) {
                "anchor" -> {
                    // Returns null from ctxEvent itself when the anchor id is unknown.
                    val a = anchors[id] ?: return@withLock null
                    buildJsonObject {
                        put("ts", JsonPrimitive(ts))
                        put("type", JsonPrimitive("anchor"))
                        put("id", JsonPrimitive(id))
                        put("seq", a.seq?.let { JsonPrimitive(it) } ?: JsonNull)
                        put("dist", JsonArray(a.dist.map { JsonPrimitive(it) }))
                        // An absent gnss omits the key entirely, while seq is written as JSON
                        // null; consumers must handle both forms.
                        a.gnss?.toJson()?.let { put("gnss", it) }
                    }
                }

                "tag" -> {
                    val t = tags[id] ?: return@withLock null
                    buildJsonObject {
                        put("ts", JsonPrimitive(ts))
                        put("type", JsonPrimitive("tag"))
                        put("id", JsonPrimitive(id))
                        put("seq", t.seq?.let { JsonPrimitive(it) } ?: JsonNull)
                        // A tag with no uwb omits the key, for example a tag created by ensureTag.
                        t.uwb?.let { put("uwb", JsonArray(it.map { v -> JsonPrimitive(v) })) }
                        t.gnss?.toJson()?.let { put("gnss", it) }
                        put("batt", JsonPrimitive(t.batt))
                    }
                }

                else -> null
            }
        }

    // MERGE into the id→name map; a null or blank value removes the entry.
    suspend fun mergeAthletes(updates: Map<String, String?>) = mutex.withLock {
        for ((id, name) in updates) {
            if (name.isNullOrBlank()) athletes.remove(id) else athletes[id] = name
        }
    }

    // REPLACE the whole id→name map.
    suspend fun setAthletes(map: Map<String, String>) = mutex.withLock {
        // Clear and putAll run under one lock, so readers see either the old map or the new one.
        athletes.clear()
        athletes.putAll(map)
    }

    suspend fun clearPositions() = mutex.withLock {
        // Only position maps are emptied; athletes, ack logs, startLine, target, recording and
        // roster are kept.
        anchors.clear(); tags.clear()
    }

    /**
     * Written without the mutex; a snapshot may pair it with maps from a different moment.
     */
    @Volatile var recording: RecordingInfo = RecordingInfo()

    /** The roster list; empty until set. The setter stores a copy. */
    @Volatile private var _roster: List<RosterEntry> = emptyList()
    var roster: List<RosterEntry>
        get() = _roster
        set(v) { _roster = v.toList() }
}
