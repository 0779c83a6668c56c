package com.zenvino.race.dataplane

import java.io.File
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

/**
 * Dump solver: anchor layout from the anchors' own distances, tag positions from the ranges.
 *
 * Anchor frame: the base anchor sits at the origin, the second base anchor on the +x axis, the
 * third above it (y > 0); the base is the lowest-id anchor triple with all three edges and a
 * usable triangle, so normally anchors 0, 1, 2. Every other anchor is placed by trilateration.
 */

/** The third base anchor must stand at least this fraction of the base edge off the x axis. */
private const val MIN_BASE_HEIGHT = 0.05

// ---- dump.csv ------------------------------------------------------------------------

/**
 * Reads a dump.csv as DumpCollector writes it: one header ([DumpCollector.COLUMNS]) and rows
 * matched to it by column name. range rows give [RangeRec]s, mesh rows [MeshRec]s (anchor_id and
 * its d0..d3), geom_state rows the six edges e01..e23 with their ts_us. Other record types are
 * skipped. A distance cell that is empty or not a number reads as -1 (no range).
 *
 * nAnchors is the number of d0, d1, … columns. tsUnit names the time axis: "ms" (a0time, the
 * anchor-0 clock in ms) when some range row is not UTC-locked and every range row carries an
 * a0time; otherwise "us" (ts_us).
 */
private fun readDump(csvPath: String): DumpRecords {
    val out = DumpRecords()
    val lines = File(csvPath).readLines()
    if (lines.isEmpty()) return out
    val header = lines[0].split(",").map { it.trim() }
    val iTag = header.indexOf("tag")
    val iRec = header.indexOf("rec")
    val iTs = header.indexOf("ts_us")
    val iTloc = header.indexOf("tloc")
    val iA0 = header.indexOf("a0time")
    val iAnc = header.indexOf("anchor_id")
    var n = 0
    while (header.indexOf("d$n") >= 0) n++
    val iD = IntArray(n) { header.indexOf("d$it") }
    val iE = listOf("e01", "e02", "e03", "e12", "e13", "e23").map { header.indexOf(it) }
    out.nAnchors = n
    if (iRec < 0 || iTs < 0) return out
    for (li in 1 until lines.size) {
        val row = lines[li].split(",")
        fun num(c: Int): Double? = if (c < 0) null else row.getOrNull(c)?.trim()?.toDoubleOrNull()
        fun dist(c: Int): Double = num(c)?.takeIf { !it.isNaN() } ?: -1.0
        val ts = num(iTs) ?: continue
        val a0 = num(iA0)
        when (row.getOrNull(iRec)?.trim()) {
            "range" -> {
                val tag = num(iTag)?.toInt() ?: continue
                out.rangeRecs.add(RangeRec(tag, ts, a0, num(iTloc)?.toInt() ?: 0, DoubleArray(n) { dist(iD[it]) }))
            }
            "mesh" -> {
                val anc = num(iAnc)?.toInt() ?: continue
                out.meshRows.add(MeshRec(num(iTag)?.toInt() ?: -1, ts, a0, anc, DoubleArray(n) { dist(iD[it]) }))
            }
            "geom_state" -> out.geomStates.add(ts to DoubleArray(iE.size) { dist(iE[it]) })
        }
    }
    val rr = out.rangeRecs
    out.tsUnit = if (rr.any { it.tloc != 1 } && rr.all { it.a0Ms != null }) "ms" else "us"
    return out
}

/** A record's time in seconds on the dump's axis, or null when it has no time there. */
private fun recTime(tsUnit: String, tsUs: Double, a0Ms: Double?): Double? =
    if (tsUnit == "ms") a0Ms?.let { it / 1e3 } else tsUs / 1e6

// ---- least squares -------------------------------------------------------------------

private class LsFit(val xy: DoubleArray, val resid: Double)

/**
 * Linearised trilateration (each circle minus the first one); null with fewer than three
 * anchors or when they are collinear.
 */
private fun linearSeed(anc: List<DoubleArray>, rng: List<Double>): DoubleArray? {
    if (anc.size < 3) return null
    val xr = anc[0][0]; val yr = anc[0][1]; val dr = rng[0]
    var a00 = 0.0; var a01 = 0.0; var a11 = 0.0; var b0 = 0.0; var b1 = 0.0
    for (i in 1 until anc.size) {
        val ax = 2.0 * (anc[i][0] - xr); val ay = 2.0 * (anc[i][1] - yr)
        val bi = anc[i][0] * anc[i][0] - xr * xr + anc[i][1] * anc[i][1] - yr * yr + dr * dr - rng[i] * rng[i]
        a00 += ax * ax; a01 += ax * ay; a11 += ay * ay; b0 += ax * bi; b1 += ay * bi
    }
    val det = a00 * a11 - a01 * a01
    if (abs(det) < 1e-9 * max(1.0, a00 * a11)) return null
    return doubleArrayOf((b0 * a11 - b1 * a01) / det, (a00 * b1 - a01 * b0) / det)
}

/**
 * 2-D range least squares (Levenberg–Marquardt), with a Cauchy loss of scale [fScale] when
 * [cauchy]. Starts at [seed], or when null at the linearised solve (the anchors' centroid if
 * that has none). [LsFit.resid] is the RMS of the range residuals at the solution.
 */
private fun lsFit(anc: List<DoubleArray>, rng: List<Double>, seed: DoubleArray?, cauchy: Boolean, fScale: Double): LsFit {
    val m = anc.size
    val s0 = seed ?: linearSeed(anc, rng)
        ?: doubleArrayOf(anc.sumOf { it[0] } / m, anc.sumOf { it[1] } / m)
    var x = s0[0]; var y = s0[1]
    val f2 = fScale * fScale
    // Cauchy: f² ln(1 + r²/f²), which is r² for small residuals.
    fun cost(px: Double, py: Double): Double {
        var c = 0.0
        for (i in 0 until m) {
            val r = hypot(px - anc[i][0], py - anc[i][1]) - rng[i]
            c += if (cauchy) f2 * ln(1.0 + r * r / f2) else r * r
        }
        return c
    }
    var c = cost(x, y)
    var lambda = 1e-3
    for (iter in 0 until 100) {
        // Normal equations weighted by the loss (IRLS): w = 1 / (1 + r²/f²).
        var a00 = 0.0; var a01 = 0.0; var a11 = 0.0; var g0 = 0.0; var g1 = 0.0
        for (i in 0 until m) {
            val dx = x - anc[i][0]; val dy = y - anc[i][1]
            val dd = max(hypot(dx, dy), 1e-9)
            val ux = dx / dd; val uy = dy / dd
            val r = dd - rng[i]
            val w = if (cauchy) 1.0 / (1.0 + r * r / f2) else 1.0
            a00 += w * ux * ux; a01 += w * ux * uy; a11 += w * uy * uy
            g0 += w * ux * r; g1 += w * uy * r
        }
        val b00 = a00 * (1.0 + lambda) + 1e-12; val b11 = a11 * (1.0 + lambda) + 1e-12
        val det = b00 * b11 - a01 * a01
        if (abs(det) < 1e-18) break
        val sx = -(g0 * b11 - g1 * a01) / det
        val sy = -(b00 * g1 - a01 * g0) / det
        val nc = cost(x + sx, y + sy)
        if (nc <= c) {
            x += sx; y += sy; c = nc
            lambda = max(lambda / 10.0, 1e-9)
            if (hypot(sx, sy) < 1e-7) break
        } else {
            lambda *= 10.0
            if (lambda > 1e8) break
        }
    }
    var ss = 0.0
    for (i in 0 until m) {
        val r = hypot(x - anc[i][0], y - anc[i][1]) - rng[i]
        ss += r * r
    }
    return LsFit(doubleArrayOf(x, y), sqrt(ss / m))
}

// ---- anchor layout -------------------------------------------------------------------

/**
 * Anchor layout from distance rows (anchor id → distances to anchors by index; values ≤ 0 mean
 * no range). A pair measured from both ends takes the mean of the two. Returns the placed anchors'
 * [x, y] by id and the base ids (origin, +x, above), or an empty map and null when no three
 * anchors form a usable base triangle.
 */
fun solveAnchorsGeometric(rows: Map<Int, DoubleArray>): Pair<Map<Int, DoubleArray>, IntArray?> {
    fun dist(i: Int, j: Int): Double? {
        val a = rows[i]?.getOrNull(j)?.takeIf { it > 0.0 }
        val b = rows[j]?.getOrNull(i)?.takeIf { it > 0.0 }
        return if (a != null && b != null) (a + b) / 2.0 else a ?: b
    }
    val ids = (rows.keys + rows.values.flatMap { r -> r.indices.filter { r[it] > 0.0 } }).sorted()
    val pos = HashMap<Int, DoubleArray>()
    var base: IntArray? = null
    search@ for (a in ids) for (b in ids) {
        if (b <= a) continue
        val dab = dist(a, b) ?: continue
        for (c in ids) {
            if (c <= b) continue
            val dac = dist(a, c) ?: continue
            val dbc = dist(b, c) ?: continue
            val cx = (dac * dac - dbc * dbc + dab * dab) / (2.0 * dab)
            val cy2 = dac * dac - cx * cx
            if (cy2 <= MIN_BASE_HEIGHT * MIN_BASE_HEIGHT * dab * dab) continue
            pos[a] = doubleArrayOf(0.0, 0.0)
            pos[b] = doubleArrayOf(dab, 0.0)
            pos[c] = doubleArrayOf(cx, sqrt(cy2))
            base = intArrayOf(a, b, c)
            break@search
        }
    }
    if (base == null) return emptyMap<Int, DoubleArray>() to null
    // Trilaterate the rest; each placed anchor can help place the next.
    var added = true
    while (added) {
        added = false
        for (k in ids) {
            if (pos.containsKey(k)) continue
            val nb = pos.keys.sorted().mapNotNull { p -> dist(k, p)?.let { p to it } }
            val anc = nb.map { pos.getValue(it.first) }
            val rng = nb.map { it.second }
            val lin = linearSeed(anc, rng) ?: continue
            pos[k] = lsFit(anc, rng, lin, false, 1.0).xy
            added = true
        }
    }
    return pos to base
}

/**
 * [solveAnchorsGeometric] for a distance matrix (-1 = no range): positions indexed by anchor id
 * (NaN where not placed) and which of them are valid.
 */
fun anchorsFromDistances(d: Array<DoubleArray>): Pair<List<DoubleArray>, BooleanArray> {
    val (pos, _) = solveAnchorsGeometric(d.indices.associateWith { d[it] })
    return List(d.size) { pos[it] ?: doubleArrayOf(Double.NaN, Double.NaN) } to
        BooleanArray(d.size) { pos.containsKey(it) }
}

/** Change key of a distance row: distances rounded to the millimetre, -1 for no range. */
fun distKey(row: DoubleArray?): List<Double> =
    row?.map { if (it > 0.0) Math.round(it * 1000.0) / 1000.0 else -1.0 } ?: emptyList()

/**
 * Runs [AnchorEkf.advance] over time-ordered (t, anchor id, distance row) updates, each anchor's
 * latest row standing for it, and returns the final anchor positions by id (empty when the EKF
 * never found a base).
 */
fun solveAnchorsForwardEkf(updates: List<Triple<Double, Int, DoubleArray>>): Map<Int, DoubleArray> {
    val ekf = AnchorEkf()
    val rows = HashMap<Int, DoubleArray>()
    for ((t, id, dist) in updates) {
        rows[id] = dist
        ekf.advance(rows, t)
    }
    return ekf.pos.mapValues { it.value.copyOf() }
}

/**
 * Resamples a time-ordered (t, [x, y]) series onto the grid t = k / [hz] by linear interpolation.
 * Grid times inside a gap longer than [maxGapS] between two samples are left out.
 */
fun interpolateSeries(points: List<Pair<Double, DoubleArray>>, hz: Double, maxGapS: Double): List<Pair<Double, DoubleArray>> {
    val out = ArrayList<Pair<Double, DoubleArray>>()
    if (points.isEmpty() || hz <= 0.0) return out
    val eps = 1e-6
    val tLast = points.last().first
    var k = ceil((points.first().first - eps) * hz).toLong()
    var i = 0
    while (true) {
        val g = k / hz
        if (g > tLast + eps) break
        k++
        while (i + 1 < points.size && points[i + 1].first < g - eps) i++
        val (ta, pa) = points[i]
        if (abs(g - ta) <= eps) { out.add(g to pa.copyOf()); continue }
        if (i + 1 >= points.size) continue
        val (tb, pb) = points[i + 1]
        if (abs(g - tb) <= eps) { out.add(g to pb.copyOf()); continue }
        if (tb - ta > maxGapS) continue
        val f = ((g - ta) / (tb - ta)).coerceIn(0.0, 1.0)
        out.add(g to doubleArrayOf(pa[0] + (pb[0] - pa[0]) * f, pa[1] + (pb[1] - pa[1]) * f))
    }
    return out
}

// ---- dump solve ----------------------------------------------------------------------

/**
 * Solves a dump.csv into one [Epoch] per range row (tag frame), in time order.
 *
 * Time axis: ts_us when the range rows are UTC-locked or lack a0time, else a0time (ms, the
 * anchor-0 clock); [Epoch.t] is seconds from the dump's first mesh/range record, and that first
 * time (seconds on the axis) is added to [t0Out].
 *
 * Anchors: an [AnchorPairKf] (with [LsCfg.winGate]) is warm-started from the first geom_state
 * row's edges and stepped with the mesh rows at their times; each frame is solved against its
 * current layout, which [Epoch.anchors] carries (null for an anchor not placed) with the distance
 * matrix as [Epoch.dist] (row-major, -1 for pairs with no range).
 *
 * Tag: ranges in (0, rangeMax] to placed anchors, at least minRanges of them; least squares
 * (Cauchy loss when useCauchy) seeded from the tag's last fix when within reseedGapS, else by
 * linear trilateration. The fit is kept when its RMS residual is within residGate; otherwise, with
 * looFallback, the best leave-one-out fit within the gate (it still needs minRanges ranges);
 * otherwise the frame has no fix ([Epoch.tag] null, [Epoch.gate] the full fit's residual, NaN when
 * too few ranges).
 */
fun solveDumpCsv(csvPath: String, cfg: LsCfg, t0Out: MutableList<Double>? = null): List<Epoch> {
    val rec = readDump(csvPath)
    val n = rec.nAnchors
    class Item(val t: Double, val mesh: MeshRec?, val range: RangeRec?)
    val items = ArrayList<Item>()
    for (m in rec.meshRows) recTime(rec.tsUnit, m.tsUs, m.a0Ms)?.let { items.add(Item(it, m, null)) }
    for (r in rec.rangeRecs) recTime(rec.tsUnit, r.tsUs, r.a0Ms)?.let { items.add(Item(it, null, r)) }
    if (items.none { it.range != null }) return emptyList()
    // Mesh rows go before range rows at the same time, so a frame sees its time's layout.
    items.sortWith(compareBy<Item>({ it.t }, { if (it.mesh != null) 0 else 1 }))
    val t0 = items.first().t
    t0Out?.add(t0)

    val kf = AnchorPairKf(n, cfg.winGate)
    rec.geomStates.minByOrNull { it.first }?.let { kf.warmStart(it.second) }
    var state = kf.step(emptyMap(), t0)
    var anchors: List<DoubleArray?> = state.first.first.mapIndexed { a, p -> if (state.first.second[a]) p else null }
    var dist = DoubleArray(n * n) { state.second[it / n][it % n] }

    val fixes = HashMap<Int, FixState>()
    val out = ArrayList<Epoch>()
    var i = 0
    while (i < items.size) {
        val it0 = items[i]
        if (it0.mesh != null) {
            val rows = LinkedHashMap<Int, DoubleArray>()
            while (i < items.size && items[i].t == it0.t && items[i].mesh != null) {
                val m = items[i].mesh!!
                rows[m.anchorId] = m.ds
                i++
            }
            state = kf.step(rows, it0.t)
            anchors = state.first.first.mapIndexed { a, p -> if (state.first.second[a]) p else null }
            dist = DoubleArray(n * n) { state.second[it / n][it % n] }
            continue
        }
        i++
        val r = it0.range!!
        val t = it0.t
        val used = (0 until min(n, r.ds.size)).filter { anchors[it] != null && r.ds[it] > 0.0 && r.ds[it] <= cfg.rangeMax }
        if (used.isEmpty() || used.size < cfg.minRanges) {
            out.add(Epoch(t - t0, r.tagId, null, anchors, Double.NaN, used.size, dist))
            continue
        }
        val st = fixes.getOrPut(r.tagId) { FixState() }
        val seed = st.lastXy?.takeIf { t - st.lastT <= cfg.reseedGapS }
        val anc = used.map { anchors[it]!! }
        val rng = used.map { r.ds[it] }
        val full = lsFit(anc, rng, seed, cfg.useCauchy, cfg.lsFScale)
        var fit: LsFit? = full.takeIf { it.resid <= cfg.residGate }
        var nValid = used.size
        if (fit == null && cfg.looFallback && used.size - 1 >= cfg.minRanges) {
            for (k in used.indices) {
                val f = lsFit(anc.filterIndexed { j, _ -> j != k }, rng.filterIndexed { j, _ -> j != k }, seed, cfg.useCauchy, cfg.lsFScale)
                if (f.resid <= cfg.residGate && (fit == null || f.resid < fit.resid)) fit = f
            }
            if (fit != null) nValid = used.size - 1
        }
        if (fit != null) {
            st.lastXy = fit.xy; st.lastT = t
        }
        out.add(Epoch(t - t0, r.tagId, fit?.xy, anchors, (fit ?: full).resid, nValid, dist))
    }
    return out
}
