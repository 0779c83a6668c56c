/*
 * Turns device output, one line per call, into updates on a RaceState and, sometimes, an outgoing
 * event object. Lines starting with "{" are parsed as JSON records and mapped by their "type"
 * field. Other lines are tried against header regexes in a fixed order. Header lines set ctxType
 * and ctxId, and later GNSS, UWB and BATT lines are attributed to that context. Lines must be fed
 * in device order to one instance, because the context carries over between calls and is only
 * replaced by the next header, never cleared.
 */
package com.zenvino.race.dataplane

import com.zenvino.race.dataplane.models.Gnss
import com.zenvino.race.util.appJson
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Serial text parsing. Serial text events are stateful: anchor blocks / GNSS /
 * UWB / BATT / position lines arrive across several lines, so we keep a small
 * context machine and emit a light telemetry event after the block that ends an
 * update. JSON records are converted into events directly.
 */
class LineParser {
    /**
     * Holds "tag" or "anchor" and is set only by header lines. While it is null, the GNSS, UWB and
     * BATT sub-lines change nothing.
     */
    private var ctxType: String? = null
    private var ctxId: Int? = null

    /**
     * Returns a light telemetry event when the just-ingested line completes an
     * update (tag position, recv-anchor row, or a finished context block), or null.
     * Mutates [state].
     * @param clock seconds; default wall clock.
     */
    suspend fun parse(
        line: String,
        state: RaceState,
        clock: () -> Double = { System.currentTimeMillis() / 1000.0 },
    ): JsonObject? {
        val stripped = line.trim()
        // Blank lines and "#" lines return null without touching the current context.
        if (stripped.isEmpty() || stripped.startsWith("#")) return null

        // JSON record.
        if (stripped.startsWith("{")) {
            // Malformed JSON, or a top-level value that is not an object, yields null and leaves
            // the context unchanged.
            val rec = runCatching { appJson.parseToJsonElement(stripped) as? JsonObject }.getOrNull()
                ?: return null
            return ingestJsonRecord(rec, state, clock)
        }

        // --- Tag position line: "TAG xxxxxx: pos=(x, y) vel=(vx, vy)"
        RE_TAG_POS.find(stripped)?.let { m ->
            val x = m.gv(1).toDouble(); val y = m.gv(2).toDouble()
            // The vel=(...) part is optional; when it is absent, group 3 is the empty string, so
            // velocity is null.
            val vel = if (m.gv(3).isNotEmpty()) {
                listOf(m.gv(3).toDouble(), m.gv(4).toDouble())
            } else null
            val tagId = 0 // this line format always reports tag 0
            // The sequence is the stored tag-0 seq plus one, for example 41 becomes 42; it starts
            // at 1 when no tag 0 exists yet.
            state.applyTagDirect(tagId, listOf(x, y), vel, (state.tag(tagId)?.seq ?: 0L) + 1)
            ctxType = "tag"; ctxId = tagId
            return state.ctxEvent("tag", tagId, clock())
        }

        // --- "Recv anchor 0: <dist row> seq=N"
        RE_RECV_ANCHOR.find(stripped)?.let { m ->
            val aid = m.gv(1).toInt()
            // The lazy group stops before "seq=", so only the distance text reaches parseDistRow.
            val row = parseDistRow(m.gv(2))
            val gnss = state.anchorGnss(aid)
            state.setAnchor(aid, row, gnss, m.gv(3).toLong())
            ctxType = "anchor"; ctxId = aid
            // A recv-anchor row is complete on its own and emits at once.
            return state.ctxEvent("anchor", aid, clock())
        }

        // --- "Anchor N (seq=M): d[0]=1.23 ..."
        RE_ANCHOR.find(stripped)?.let { m ->
            val aid = m.gv(1).toInt()
            val row = parseDistRow(m.gv(3))
            ctxType = "anchor"; ctxId = aid
            val gnss = state.anchorGnss(aid)
            state.setAnchor(aid, row, gnss, m.gv(2).toLong())
            // This header waits: its event is emitted by the GNSS or no-fix line that follows in
            // the same block.
            return null
        }

        // --- "--- Tag N (seq=M) from ... ---"
        RE_TAG.find(stripped)?.let { m ->
            val tid = m.gv(1).toInt()
            ctxType = "tag"; ctxId = tid
            state.ensureTag(tid, m.gv(2).toLong())
            // The tag block's event is emitted later, by its BATT line.
            return null
        }

        // --- sub-lines while a context is active
        var complete = false

        // In anchor context a GNSS line completes the block; in tag context it only records the
        // fix and waits for BATT.
        RE_GNSS.find(stripped)?.let { m ->
            if (ctxType != null && ctxId != null) {
                val gnss = Gnss(m.gv(1).toDouble(), m.gv(2).toDouble(), m.gv(3).toDouble())
                if (ctxType != "anchor") {
                    state.setTagGnss(ctxId!!, gnss)
                } else {
                    state.setAnchorGnss(ctxId!!, gnss); complete = true
                }
            }
        }
        // A no-fix line follows the same rule, storing null in place of a fix.
        if (RE_GNSS_NOFIX.find(stripped) != null && ctxType != null && ctxId != null) {
            if (ctxType != "anchor") state.setTagGnss(ctxId!!, null) else { state.setAnchorGnss(ctxId!!, null); complete = true }
        }

        // UWB is recorded only in tag context and never completes a block. It returns early, so
        // BATT is not checked for the same line.
        RE_UWB.find(stripped)?.let { m ->
            if (ctxType == "tag" && ctxId != null) { state.setTagUwb(ctxId!!, listOf(m.gv(1).toDouble(), m.gv(2).toDouble())); return null }
        }
        if (RE_UWB_NOFIX.find(stripped) != null && ctxType == "tag" && ctxId != null) { state.setTagUwb(ctxId!!, null); return null }

        // BATT completes the tag block, but only when a tag context is active.
        RE_BATT.find(stripped)?.let { m ->
            if (ctxType == "tag" && ctxId != null) { state.setTagBatt(ctxId!!, m.gv(1).toDouble()); complete = true }
        }

        // The event uses whichever context was current, with a fresh clock reading.
        if (complete && ctxType != null && ctxId != null) return state.ctxEvent(ctxType!!, ctxId!!, clock())
        return null
    }

    /** A JSON dict. Records it to state and returns an outgoing light/dump/ack event, or null. */
    private suspend fun ingestJsonRecord(rec: JsonObject, state: RaceState, clock: () -> Double): JsonObject? {
        val recType = rec["type"]?.jsonPrimitive?.content
        // A record whose id is missing or not an integer is dropped before any type handling. An
        // unknown or missing type falls to the else branch.
        val rawId = rec["id"]?.jsonPrimitive?.intOrNull ?: return null
        val now = clock()
        val gnss = rec.gnss("gnss")
        when (recType) {
            "anchor" -> {
                // Fields absent from the record become JsonNull. The same object is applied to
                // state and returned.
                return buildJsonObject {
                    put("ts", now); put("type", "anchor"); put("id", rawId)
                    put("seq", rec["seq"] ?: JsonNull); put("dist", rec["dist"] ?: JsonNull)
                    put("gnss", gnss.toJson() ?: JsonNull)
                    put("t_meas", rec["t_meas"] ?: JsonNull); put("tloc", rec["tloc"] ?: JsonNull)
                    put("t_recv", rec["t_recv"] ?: JsonNull); put("rloc", rec["rloc"] ?: JsonNull)
                }.also { state.applyEvent(it) }
            }
            "tag" -> {
                return buildJsonObject {
                    put("ts", now); put("type", "tag"); put("id", rawId); put("seq", rec["seq"] ?: JsonNull)
                    put("uwb", rec["uwb"] ?: JsonNull); put("gnss", gnss.toJson() ?: JsonNull)
                    // Unlike the other fields, batt defaults to 0.0 when absent.
                    put("batt", rec["batt"] ?: JsonPrimitive(0.0)); put("dist", rec["dist"] ?: JsonNull)
                    put("rssi", rec["rssi"] ?: JsonNull); put("line_dev", rec["line_dev"] ?: JsonNull)
                    put("t_meas", rec["t_meas"] ?: JsonNull); put("t_solve", rec["t_solve"] ?: JsonNull)
                    put("tloc", rec["tloc"] ?: JsonNull); put("t_recv", rec["t_recv"] ?: JsonNull)
                    put("rloc", rec["rloc"] ?: JsonNull); put("a0time", rec["a0time"] ?: JsonNull)
                }.also { state.applyEvent(it) }
            }
            "dump" -> {
                // Dump records are forwarded only and never applied to state. Optional keys are
                // left out when absent, the cursor fields default to 0, and "recs" is included
                // only when there is no "b64" payload.
                return buildJsonObject {
                    put("type", "dump"); put("id", rawId)
                    rec["dump_id"]?.let { put("dump_id", it) }
                    rec["seq"]?.let { put("seq", it) }
                    put("off", rec["off"] ?: JsonPrimitive(0))
                    put("total", rec["total"] ?: JsonPrimitive(0))
                    put("last", rec["last"] ?: JsonPrimitive(0))
                    put("next", rec["next"] ?: JsonPrimitive(0))
                    rec["b64"]?.let { put("b64", it) }
                    rec["plen"]?.let { put("plen", it) }
                    if (rec["b64"] == null) put("recs", rec["recs"] ?: JsonNull)
                }
            }
            "cmd_ack" -> {
                val cmd = rec["cmd"]?.jsonPrimitive?.intOrNull
                val seq = rec["seq"]?.jsonPrimitive?.longOrNull
                val status = rec["status"]?.jsonPrimitive?.intOrNull
                val recv = rec["rec"]?.jsonPrimitive?.intOrNull
                // cmd 5 and 6 are config acks; every other command takes the generic ack path.
                if (cmd != null && cmd in 5..6) {
                    state.applyConfigAck(rawId, cmd, seq, status, now)
                } else {
                    state.applyCmdAck(rawId, cmd, seq, status, recv, now)
                }
                return buildJsonObject {
                    put("type", "cmd_ack"); put("id", rawId)
                    put("cmd", cmd?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("seq", seq?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("status", status?.let { JsonPrimitive(it) } ?: JsonNull)
                    // `rec` is only emitted for non-config acks
                    if (cmd == null || cmd !in 5..6) put("rec", recv?.let { JsonPrimitive(it) } ?: JsonNull)
                    put("ts", now)
                }
            }
            else -> return null
        }
    }

    /** "d[0]=1.230 d[1]=..." → sparse map to a dense array; missing indices are 0.0. */
    private fun parseDistRow(s: String): List<Double> {
        // For example, "d[0]=1.5 d[2]=3.0" gives [1.5, 0.0, 3.0]. A repeated index keeps its last
        // value, and text with no matches gives an empty list.
        val pairs = RE_ANCHOR_DIST.findAll(s).toList()
        if (pairs.isEmpty()) return emptyList()
        val maxIdx = pairs.maxOf { it.gv(1).toInt() }
        val arr = MutableList(maxIdx + 1) { 0.0 }
        for (m in pairs) arr[m.gv(1).toInt()] = m.gv(2).toDouble()
        return arr
    }

    /**
     * Unmatched optional groups come back as the empty string, not null.
     */
    private fun MatchResult.gv(n: Int): String = groupValues[n]

    companion object {
        /**
         * All patterns are applied with find, so they may match anywhere in the line rather than
         * the whole line.
         */
        private val RE_ANCHOR = Regex("""Anchor\s+(\d+)\s+\(seq=(\d+)\):\s*(.*)""")
        private val RE_ANCHOR_DIST = Regex("""d\[(\d+)\]=([\d.eE+-]+)""")
        private val RE_TAG = Regex("""---\s+Tag\s+(\d+)\s+\(seq=(\d+)\)\s+from\s+[\w:]+\s+---""")
        private val RE_GNSS = Regex("""GNSS:\s+lat=([\d.eE+-]+)\s+lon=([\d.eE+-]+)\s+alt=([\d.eE+-]+)""")
        private val RE_GNSS_NOFIX = Regex("""GNSS:\s+no fix""")
        private val RE_UWB = Regex("""UWB:\s+\(([\d.eE+-]+),\s*([\d.eE+-]+)\)\s*m""")
        private val RE_UWB_NOFIX = Regex("""UWB:\s+no fix""")
        /**
         * This voltage group accepts only digits and dots, with no sign or exponent, unlike the
         * other numeric groups.
         */
        private val RE_BATT = Regex("""BATT:\s+([\d.]+)V""")
        /**
         * The word after TAG is matched but not captured, so every such line is booked to tag 0.
         */
        private val RE_TAG_POS = Regex("""TAG\s+\w+:\s*pos=\(([\d.eE+-]+),\s*([\d.eE+-]+)\)(?:\s*vel=\(([\d.eE+-]+),\s*([\d.eE+-]+)\))?""")
        private val RE_RECV_ANCHOR = Regex("""Recv anchor\s+(\d+):\s*(.*?)\s*seq=(\d+)""")
    }
}
