package com.zenvino.race.dataplane

import java.io.File
import java.util.Random
import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Synthetic race for the dump tests: four anchors, tag [TAG] on a straight path crossing the line
 * anchor 0 → anchor 1 (y = 0) 2 s before the gun, 100 range frames at 5 Hz with bad ranges.
 */
internal object Synth {
    val ANC = arrayOf(doubleArrayOf(0.0, 0.0), doubleArrayOf(40.0, 0.0), doubleArrayOf(40.0, 30.0), doubleArrayOf(0.0, 30.0))
    const val TAG = 3
    const val T0 = 1_700_000_000.0 // session start, unix s
    const val LAG = 0.6            // first dump record after the start, s
    const val GUN = 8.0            // gun after the start, s
    const val N = 100
    const val DT = 0.2
    const val A0_MS = 500_000.0    // anchor-0 clock at the start, ms
    const val DEV_S = 37.0         // device ts_us clock at the start, s (when not UTC-locked)
    const val TOL = 0.25           // solved tag against the path, m

    /** Tag position [t] s after the start; it reaches y = 0 at t = 6, y = 2 at the gun. */
    fun path(t: Double) = doubleArrayOf(20.0 + 0.5 * t, -6.0 + t)
    fun t(k: Int) = LAG + k * DT
    /** One range 15 m long: every tenth frame and a 1.4 s burst (frames 60..66). */
    fun outlier(k: Int) = k % 10 == 5 || k in 60..66
    fun missing(k: Int) = k % 10 == 8                  // d2 = -1
    fun tooFar(k: Int) = k % 10 == 2 && !outlier(k)   // d1 = 900, past LsCfg.rangeMax
    fun live(k: Int) = k % 5 != 1                      // frames the live link also carried
    fun edge(i: Int, j: Int) = hypot(ANC[i][0] - ANC[j][0], ANC[i][1] - ANC[j][1])
    private fun a0(t: Double) = (A0_MS + t * 1000).roundToLong()

    fun ranges(k: Int): DoubleArray {
        val r = Random(k.toLong()); val p = path(t(k))
        val d = DoubleArray(4) { a ->
            hypot(p[0] - ANC[a][0], p[1] - ANC[a][1]) + 0.05 * r.nextGaussian() + if (outlier(k) && a == k % 4) 15.0 else 0.0
        }
        if (missing(k)) d[2] = -1.0
        if (tooFar(k)) d[1] = 900.0
        return d
    }

    fun mesh(a: Int, k: Int): DoubleArray {
        val r = Random(10_000L + 4 * k + a)
        return DoubleArray(4) { j -> if (j == a) 0.0 else edge(a, j) + 0.03 * r.nextGaussian() }
    }

    /**
     * dump.csv as DumpCollector writes it: a later geom_state with wrong edges first, the true one,
     * then per frame the anchors' mesh rows (1 Hz) and the range row. [utc]: ts_us UTC-locked
     * (tloc 1), else a device clock.
     */
    fun writeDump(f: File, utc: Boolean = true, geom: Boolean = true) {
        val rows = ArrayList<String>()
        fun row(rec: String, t: Double, vararg kv: Pair<String, Any>) {
            val ts = ((if (utc) T0 else DEV_S) + t) * 1e6
            val m = mapOf("tag" to TAG, "off" to 0, "rec" to rec, "ts_us" to ts.roundToLong(), "tloc" to (if (utc) 1 else 0),
                "a0time" to a0(t), "session_id" to 1) + kv
            rows.add(DumpCollector.COLUMNS.joinToString(",") { m[it]?.toString() ?: "" })
        }
        fun ds(d: DoubleArray) = d.mapIndexed { i, v -> "d$i" to v }.toTypedArray()
        if (geom) {
            row("geom_state", LAG + 5, *listOf("e01", "e02", "e03", "e12", "e13", "e23").map { it to 5.0 }.toTypedArray())
            row("geom_state", LAG - 0.1, "e01" to edge(0, 1), "e02" to edge(0, 2), "e03" to edge(0, 3),
                "e12" to edge(1, 2), "e13" to edge(1, 3), "e23" to edge(2, 3))
        }
        for (k in 0 until N) {
            if (k % 5 == 0) for (a in 0..3) row("mesh", t(k), "anchor_id" to a, *ds(mesh(a, k)))
            row("range", t(k), *ds(ranges(k)))
        }
        f.writeText(DumpCollector.HEADER + "\n" + rows.joinToString("\n") + "\n")
    }

    /**
     * events.jsonl lines as LineParser makes them: anchor rows (1 Hz) and the live tag frames, whose
     * solve failed (uwb null) on the outlier frames. [locked]: t_meas UTC (within 1.4 ms of the
     * dump's ts_us), else a device time.
     */
    fun events(locked: Boolean = true): List<JsonObject> = buildList {
        fun arr(v: DoubleArray) = JsonArray(v.map { JsonPrimitive(it) })
        for (k in 0 until N) {
            val t = t(k)
            if (k % 5 == 0) for (a in 0..3) add(buildJsonObject {
                put("ts", T0 + t); put("type", "anchor"); put("id", a); put("seq", k); put("dist", arr(mesh(a, k)))
            })
            if (live(k)) add(buildJsonObject {
                put("ts", T0 + t + 0.05); put("type", "tag"); put("id", TAG); put("seq", k)
                put("uwb", if (outlier(k)) JsonNull else arr(path(t))); put("batt", 3.9); put("dist", arr(ranges(k)))
                put("t_meas", if (locked) ((T0 + t) * 1e6).roundToLong() + (k % 3) * 700 else ((DEV_S + t) * 1e6).roundToLong())
                put("tloc", if (locked) 1 else 0); put("a0time", a0(t))
            })
        }
    }

    fun assertNear(exp: DoubleArray, act: DoubleArray?, tol: Double, what: String = "") {
        assertNotNull("$what missing", act)
        assertTrue("$what: ${act!!.toList()} vs ${exp.toList()}", hypot(act[0] - exp[0], act[1] - exp[1]) <= tol)
    }
}

class DumpSolverTest {
    @get:Rule val tmp = TemporaryFolder()

    private val untuned = LsCfg(useCauchy = false, looFallback = false) // as Analysis and ReplayEngine build it

    private fun solve(cfg: LsCfg, t0: MutableList<Double>? = null, edit: (File) -> Unit = { Synth.writeDump(it) }): List<Epoch> {
        val f = tmp.newFile()
        edit(f)
        return solveDumpCsv(f.path, cfg, t0)
    }

    @Test
    fun solvesThePathAndTunedDiffersFromUntunedWhereTheOutliersAre() {
        val t0 = ArrayList<Double>()
        val plain = solve(untuned, t0)
        val tuned = solve(LsCfg())
        assertEquals(Synth.T0 + Synth.LAG, t0.single(), 1e-6)
        for (eps in listOf(plain, tuned)) {
            assertEquals(Synth.N, eps.size)
            eps.forEachIndexed { k, e ->
                assertEquals(k * Synth.DT, e.t, 1e-6)
                assertEquals(Synth.TAG, e.tagId)
                for (a in 0..3) {
                    Synth.assertNear(Synth.ANC[a], e.anchors[a], 0.15, "anchor $a at frame $k")
                    for (b in 0..3) assertEquals(Synth.edge(a, b), e.dist!![a * 4 + b], 0.15)
                }
            }
        }
        for (k in 0 until Synth.N) {
            val p = Synth.path(Synth.t(k))
            val ranges = if (Synth.missing(k) || Synth.tooFar(k)) 3 else 4
            Synth.assertNear(p, tuned[k].tag, Synth.TOL, "tuned frame $k")
            assertEquals(if (Synth.outlier(k)) 3 else ranges, tuned[k].nValid)
            if (Synth.outlier(k)) {
                assertNull("untuned frame $k", plain[k].tag)
                assertTrue(plain[k].gate > LsCfg().residGate)
            } else {
                Synth.assertNear(p, plain[k].tag, Synth.TOL, "untuned frame $k")
                assertEquals(ranges, plain[k].nValid)
            }
        }
    }

    @Test
    fun timeAxisIsA0timeWhenUnlockedUnlessARangeRowLacksIt() {
        val t0 = ArrayList<Double>()
        val eps = solve(LsCfg(), t0) { Synth.writeDump(it, utc = false) }
        assertEquals((Synth.A0_MS + Synth.LAG * 1000) / 1000, t0.single(), 1e-9)
        assertEquals(Synth.N, eps.count { it.tag != null })
        eps.forEachIndexed { k, e -> assertEquals(k * Synth.DT, e.t, 1e-6) }
        // One range row without a0time: the whole dump falls back to ts_us.
        t0.clear()
        solve(LsCfg(), t0) { f ->
            Synth.writeDump(f, utc = false)
            val (rec, a0) = listOf("rec", "a0time").map { DumpCollector.COLUMNS.indexOf(it) }
            val lines = f.readLines().toMutableList()
            val last = lines.indexOfLast { it.split(",")[rec] == "range" }
            lines[last] = lines[last].split(",").mapIndexed { i, c -> if (i == a0) "" else c }.joinToString(",")
            f.writeText(lines.joinToString("\n"))
        }
        assertEquals(Synth.DEV_S + Synth.LAG, t0.single(), 1e-6)
    }

    @Test
    fun withoutGeomStateTheLayoutWaitsForTheMeshToSeed() {
        val eps = solve(LsCfg()) { Synth.writeDump(it, geom = false) }
        // Each pair seeds on its third reading: the second 1 Hz mesh batch, at frame 5.
        for (k in 0 until 5) {
            assertTrue(eps[k].anchors.all { it == null })
            assertNull(eps[k].tag)
            assertEquals(0, eps[k].nValid)
        }
        for (k in 5 until Synth.N) Synth.assertNear(Synth.path(Synth.t(k)), eps[k].tag, Synth.TOL, "frame $k")
    }

    @Test
    fun layoutPutsTheBaseOnTheAxesAndTrilateratesTheRest() {
        val full = Array(4) { i -> DoubleArray(4) { j -> Synth.edge(i, j) } }
        val (pos, base) = solveAnchorsGeometric(full.indices.associateWith { full[it] })
        assertArrayEquals(intArrayOf(0, 1, 2), base)
        for (a in 0..3) Synth.assertNear(Synth.ANC[a], pos[a], 1e-6, "anchor $a")
        // A pair reported from both ends takes the mean; one end suffices.
        val oneSided = mapOf(0 to doubleArrayOf(0.0, 39.0, 50.0, 30.0), 1 to doubleArrayOf(41.0, 0.0, 30.0, 50.0), 2 to doubleArrayOf(-1.0, -1.0, 0.0, 40.0))
        val (pos2, _) = solveAnchorsGeometric(oneSided)
        for (a in 0..3) Synth.assertNear(Synth.ANC[a], pos2[a], 1e-6, "one-sided anchor $a")
        // An anchor with two ranges stays unplaced.
        val d = full.map { it.copyOf() }.toTypedArray().also { it[0][3] = -1.0; it[3][0] = -1.0 }
        val (xy, valid) = anchorsFromDistances(d)
        assertArrayEquals(booleanArrayOf(true, true, true, false), valid)
        assertTrue(xy[3][0].isNaN())
        Synth.assertNear(Synth.ANC[2], xy[2], 1e-6, "anchor 2")
        // A flat base triangle (anchor 2 on the 0–1 line) moves the base to the next triple.
        val flat = arrayOf(doubleArrayOf(0.0, 0.0), doubleArrayOf(40.0, 0.0), doubleArrayOf(20.0, 0.0), doubleArrayOf(0.0, 30.0))
        val (pos3, base3) = solveAnchorsGeometric((0..3).associateWith { i ->
            DoubleArray(4) { j -> hypot(flat[i][0] - flat[j][0], flat[i][1] - flat[j][1]) } })
        assertArrayEquals(intArrayOf(0, 1, 3), base3)
        for (a in 0..3) Synth.assertNear(flat[a], pos3[a], 1e-6, "flat anchor $a")
        // distKey: millimetres, no range as -1, so a sub-millimetre change is no fresh row for AnchorEkf.
        assertEquals(listOf(1.234, -1.0, -1.0, 2.0), distKey(doubleArrayOf(1.2344, 0.0, -3.0, 2.0)))
        assertEquals(distKey(doubleArrayOf(5.0001)), distKey(doubleArrayOf(5.0004)))
        assertFalse(distKey(doubleArrayOf(5.0001)) == distKey(doubleArrayOf(5.0011)))
        assertEquals(emptyList<Double>(), distKey(null))
        // The advance in which anchor 3 joins the EKF records no RTS step; the one before it does.
        val ekf = AnchorEkf()
        val rows = (0..2).associateWith { i -> full[i].copyOf().also { it[3] = -1.0 } }.toMutableMap()
        ekf.advance(rows, 0.0)
        rows[0] = rows.getValue(0).copyOf().also { it[1] += 0.01 }
        ekf.advance(rows, 1.0)
        rows[3] = full[3]
        ekf.advance(rows, 2.0)
        assertEquals(listOf(3), ekf.steps.map { it.x.size })
        assertEquals(listOf(0, 1, 2, 3), ekf.ids)
    }

    @Test
    fun interpolateSeriesLeavesOutGridTimesInLongGaps() {
        // Gaps of 0.45 s, 2.5 s (left out) and exactly 1 s (kept).
        val pts = listOf(0.05 to doubleArrayOf(0.0, 0.0), 0.5 to doubleArrayOf(4.5, -9.0),
            3.0 to doubleArrayOf(0.0, 0.0), 3.25 to doubleArrayOf(2.5, 0.0), 4.25 to doubleArrayOf(12.5, 0.0))
        val out = interpolateSeries(pts, 10.0, 1.0)
        val ts = (1..5).map { it / 10.0 } + (30..42).map { it / 10.0 }
        assertEquals(ts.size, out.size)
        ts.zip(out).forEach { (t, o) -> assertEquals(t, o.first, 1e-9) }
        assertArrayEquals(doubleArrayOf(2.5, -5.0), out[2].second, 1e-9)  // t 0.3
        assertArrayEquals(doubleArrayOf(4.5, -9.0), out[4].second, 1e-9)  // the sample at 0.5, kept
        assertArrayEquals(doubleArrayOf(2.0, 0.0), out[7].second, 1e-9)   // t 3.2
        assertArrayEquals(doubleArrayOf(10.0, 0.0), out[15].second, 1e-9) // t 4.0, across the 1 s gap
    }
}
