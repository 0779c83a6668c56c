package com.zenvino.race.server

import com.zenvino.race.dataplane.SessionRecorder
import com.zenvino.race.dataplane.doubleList
import com.zenvino.race.dataplane.gnss
import com.zenvino.race.util.appJson
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * JSONL → CSV. One event per row: the file is a row-per-event dump of the session's events file
 * plus the session-level wind stamped onto every row.
 *
 * Row order = the order of lines in the events file.
 */
object CsvExporter {

    // Column order: the three clocks, routing keys, identity, the tag fields, tag_d* (a tag event's
    // up to 4 distances), rssi* (a tag's up to 4 RSSIs), anchor_d* (an anchor's up to 4 distances),
    // then session-level wind last.
    private val COLUMNS = listOf(
        "ts_iso", "ts_unix", "t_meas_us", "t_solve_us", "t_recv_us",
        "tloc", "rloc", "type", "id", "name", "seq",
        "uwb_x", "uwb_y", "gnss_lat", "gnss_lon", "gnss_alt", "batt_v", "line_dev",
        "tag_d0", "tag_d1", "tag_d2", "tag_d3",
        "rssi0", "rssi1", "rssi2", "rssi3",
        "anchor_d0", "anchor_d1", "anchor_d2", "anchor_d3",
        "wind_speed", "wind_direction",
    )

    /**
     * @return the full CSV text (header + one line per event), or null when the session has no events file.
     * [athletes] map tag id → athlete name.
     */
    fun export(recorder: SessionRecorder, sessionId: String, athletes: Map<String, String>): String? {
        // An events file that exists but is empty still yields a header-only CSV.
        val events = recorder.getEventsFile(sessionId) ?: return null
        val (windSpeed, windDirection) = readWind(recorder, sessionId)
        // CRLF line endings, as RFC 4180 specifies.
        val out = StringBuilder()
        out.append(COLUMNS.joinToString(",")).append("\r\n")
        events.useLines { lines ->
            for (line in lines) {
                val trimmed = line.trim()
                if (trimmed.isEmpty()) continue
                // Blank, malformed or non-object lines are skipped rather than failing the whole
                // export.
                val obj = runCatching { appJson.parseToJsonElement(trimmed) as? JsonObject }.getOrNull() ?: continue
                out.append(renderRow(obj, athletes, windSpeed, windDirection)).append("\r\n")
            }
        }
        return out.toString()
    }

    private fun renderRow(
        e: JsonObject,
        athletes: Map<String, String>,
        windSpeed: Double?,
        windDirection: Double?,
    ): String {
        // Every column starts as an empty string, so each row always has exactly one cell per
        // column, in COLUMNS order.
        val row = LinkedHashMap<String, String>()
        COLUMNS.forEach { row[it] = "" }

        val ts = e["ts"]?.jsonPrimitive?.content
        // ts_iso stays empty when ts is not numeric, while ts_unix keeps the raw text.
        row["ts_iso"] = ts?.toDoubleOrNull()?.let { isoMillis(it) } ?: ""
        row["ts_unix"] = ts ?: ""
        row["t_meas_us"] = e["t_meas"]?.jsonPrimitive?.content ?: ""
        row["t_solve_us"] = e["t_solve"]?.jsonPrimitive?.content ?: ""
        row["t_recv_us"] = e["t_recv"]?.jsonPrimitive?.content ?: ""
        row["tloc"] = e["tloc"]?.jsonPrimitive?.content ?: ""
        row["rloc"] = e["rloc"]?.jsonPrimitive?.content ?: ""
        row["type"] = e["type"]?.jsonPrimitive?.content ?: ""
        row["id"] = e["id"]?.jsonPrimitive?.content ?: ""
        row["seq"] = e["seq"]?.jsonPrimitive?.content ?: ""
        // Wind rides along on every row so any slice of the CSV is self-describing.
        row["wind_speed"] = windSpeed?.toString() ?: ""
        row["wind_direction"] = windDirection?.toString() ?: ""

        e.gnss("gnss")?.let {
            row["gnss_lat"] = it.lat.toString()
            row["gnss_lon"] = it.lon.toString()
            row["gnss_alt"] = it.alt.toString()
        }

        // Any other type fills only the common columns.
        when (e["type"]?.jsonPrimitive?.content) {
            "tag" -> {
                val tagId = e["id"]?.jsonPrimitive?.content
                // Tags missing from [athletes] get an empty name.
                row["name"] = tagId?.let { athletes[it] } ?: ""
                e.doubleList("uwb")?.let { xy ->
                    if (xy.size > 0) row["uwb_x"] = xy[0].toString()
                    if (xy.size > 1) row["uwb_y"] = xy[1].toString()
                }
                row["batt_v"] = e["batt"]?.jsonPrimitive?.content ?: ""
                row["line_dev"] = e["line_dev"]?.jsonPrimitive?.content ?: ""
                // Only the first four values are kept. Shorter lists leave the remaining columns
                // empty.
                e.doubleList("dist")?.take(4)?.forEachIndexed { i, v -> row["tag_d$i"] = v.toString() }
                e.doubleList("rssi")?.take(4)?.forEachIndexed { i, v -> row["rssi$i"] = v.toString() }
            }
            "anchor" -> {
                e.doubleList("dist")?.take(4)?.forEachIndexed { i, v -> row["anchor_d$i"] = v.toString() }
            }
        }
        return COLUMNS.joinToString(",") { csvCell(row[it] ?: "") }
    }

    /** Session-level wind from meta.json (null/null when the file is missing or unreadable). */
    private fun readWind(recorder: SessionRecorder, sessionId: String): Pair<Double?, Double?> {
        val metaFile = File(recorder.root, "$sessionId/meta.json")
        if (!metaFile.exists()) return null to null
        return try {
            val m = appJson.parseToJsonElement(metaFile.readText()) as? JsonObject
            (m?.get("wind_speed")?.jsonPrimitive?.content?.toDoubleOrNull()) to
                (m?.get("wind_direction")?.jsonPrimitive?.content?.toDoubleOrNull())
        } catch (_: Throwable) {
            // Any parse or read failure means no wind, but the export still proceeds.
            null to null
        }
    }

    /** RFC 4180 cell quoting: wrap in quotes when the value holds a comma/quote/newline; double inner quotes. */
    private fun csvCell(s: String): String =
        if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' }) {
            "\"" + s.replace("\"", "\"\"") + "\""
        } else {
            // An empty string passes through unquoted, which yields an empty cell.
            s
        }

    private fun isoMillis(ts: Double): String {
        // A fresh formatter on each call, because SimpleDateFormat is not thread-safe.
        val f = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSXXX", Locale.US)
        // With a UTC zone, the XXX pattern renders the offset as "Z".
        f.timeZone = TimeZone.getTimeZone("UTC")
        // ts is in seconds, possibly fractional. It is scaled to milliseconds and truncated, so
        // 12.3456 becomes 12345 ms and renders as ".345".
        return f.format(Date((ts * 1000.0).toLong()))
    }
}
