package com.zenvino.race.dataplane

import kotlin.math.max
import kotlin.math.min

/**
 * Scalar Kalman filter per anchor pair (one state: the range), smoothing the
 * anchor↔anchor distances the anchors report. A pair is seeded from the
 * median of its first three readings; after that each reading passes an
 * innovation gate, and with [winGate] also a median/MAD window gate.
 *
 * With [winGate], a pair value that an anchor re-reports unchanged from its
 * own last report is treated as a re-read and skipped (no update).
 *
 * [step] returns the anchor layout solved from the filtered distances together
 * with the distance matrix, where pairs not yet seeded carry -1.
 */
internal class AnchorPairKf(private val n: Int, private val winGate: Boolean) {
    private val pair = Array(n) { Array(n) { PairKf() } }
    private val recvTime = DoubleArray(n)            // last batch time per anchor
    private var lastT = 0.0

    /**
     * Takes the upper middle on an even count, and throws on an empty list.
     */
    private fun median(v: List<Double>): Double = v.sorted()[v.size / 2]
    private fun mad(v: List<Double>, med: Double): Double = median(v.map { Math.abs(it - med) })
    /**
     * Tolerance never drops below 2.5. For example, a MAD of 0.5 gives max(2.5, 2.22) = 2.5.
     */
    private fun winTol(p: PairKf, med: Double): Double =
        if (p.win.size >= 3) maxOf(2.5, 4.4478 * mad(p.win, med)) else 2.5

    private fun winPush(p: PairKf, z: Double) {
        // Keeps only the latest 8 readings and drops the oldest.
        p.win.add(z); if (p.win.size > 8) p.win.removeAt(0)
    }

    /**
     * Warm-start the pair states from measured anchor↔anchor distances.
     * Non-positive edges are skipped; those pairs keep seeding from the live
     * stream in [step].
     *
     * [edges]: pair order (0,1), (0,2), (0,3), (1,2), (1,3), (2,3).
     */
    fun warmStart(edges: DoubleArray) {
        val keys = arrayOf(0 to 1, 0 to 2, 0 to 3, 1 to 2, 1 to 3, 2 to 3)
        // Only pairs among anchors 0–3 are set, and indices past edges.size are left untouched.
        keys.forEachIndexed { k, (i, j) ->
            val ex = edges.getOrNull(k) ?: return@forEachIndexed
            if (ex <= 0.0 || i >= n || j >= n) return@forEachIndexed
            val p = pair[i][j]
            // Setting nbuf to 3 marks the seed buffer as full, so [step] never re-seeds this pair.
            p.seeded = true; p.x = ex; p.nbuf = 3; p.p = 1.0
            p.win.clear(); repeat(8) { p.win.add(ex) }
        }
    }

    /**
     * Median-window gate; true if [z] is accepted. A pair that keeps rejecting
     * its own stream re-seeds on the window median.
     */
    private fun passesWinGate(p: PairKf, z: Double): Boolean {
        val med = if (p.win.isNotEmpty()) median(p.win) else z
        val tol = winTol(p, med)
        // Rejected readings are pushed too, so a lasting shift moves the median. The tolerance is
        // taken before the push.
        winPush(p, z)
        return if (Math.abs(z - med) <= tol) { p.gated = 0; true } else {
            p.gated++
            if (p.gated >= 6 && p.win.size >= 3) {
                val m2 = median(p.win); val t2 = winTol(p, m2)
                // Re-seed needs at least 60% of the window near the new median. With 8 samples
                // that means 5.
                if (Math.abs(m2 - p.x) > t2 && p.win.count { Math.abs(it - m2) <= t2 } >= 0.6 * p.win.size) {
                    p.x = m2; p.p = 1.0; p.gated = 0
                }
            }
            false
        }
    }

    fun step(rows: Map<Int, DoubleArray>, now: Double): Pair<Pair<List<DoubleArray>, BooleanArray>, Array<DoubleArray>> {
        // The first call and any backward clock give dt = 0.
        val dt = if (lastT > 0) maxOf(0.0, now - lastT) else 0.0
        lastT = now
        // Q = 0.05² m²/s, R = 0.15² m².
        val qDt = 0.05 * 0.05 * dt; val r = 0.15 * 0.15
        // Process noise grows once per step, however many readings arrive.
        for (i in 0 until n) for (j in i + 1 until n) if (pair[i][j].seeded) pair[i][j].p += qDt
        rows.forEach { (anc, ds) ->
            if (anc >= n) return@forEach
            recvTime[anc] = now
            for (j in 0 until minOf(ds.size, n)) {
                if (j == anc) continue
                val z = ds[j]; if (z <= 0) continue
                val a = min(anc, j); val b = max(anc, j)
                val src = max(recvTime[a], recvTime[b])
                val p = pair[a][b]
                // per-anchor grid-column (src) dedup
                if (p.lastSrc > src) continue
                // Did this anchor really measure a NEW value? (checked before
                // it overwrites its own record). An echo of its own last value
                // is a re-read.
                val freshMeas = !winGate || !p.seeded ||
                    p.lastZ[anc]?.let { Math.abs(z - it) < 1e-9 } != true
                // A re-read still advances lastSrc.
                if (!freshMeas) { p.lastSrc = src; continue }
                if (winGate) p.lastZ[anc] = z
                if (!p.seeded) {
                    if (winGate) winPush(p, z)
                    if (p.nbuf < 3) { p.buf[p.nbuf] = z; p.nbuf++ }
                    // With three buffered readings this takes index 1, the middle value.
                    if (p.nbuf >= 3) { p.x = p.buf.copyOfRange(0, p.nbuf).toList().sorted()[p.nbuf / 2]; p.p = 1.0; p.seeded = true }
                    p.lastSrc = src
                    continue
                }
                if (winGate && !passesWinGate(p, z)) { p.lastSrc = src; continue }
                val nu = z - p.x
                val s = p.p + r
                // Chi-square gate of 9. For example, with p = 0.01, s = 0.0325, a reading more
                // than about 0.54 m off is rejected.
                if (nu * nu / s > 9.0) {
                    p.gated++
                    // Without the window gate, six rejections in a row re-seed
                    // the pair on the current reading.
                    if (!winGate && p.gated >= 6) {
                        p.x = z; p.p = 1.0; p.gated = 0
                    }
                    p.lastSrc = src
                    continue
                }
                val k = p.p / s
                p.x += k * nu; p.p *= (1.0 - k); p.gated = 0; p.lastSrc = src
            }
        }
        // Pairs not seeded yet carry the -1 sentinel.
        val d = Array(n) { DoubleArray(n) }
        for (i in 0 until n) d[i][i] = 0.0
        for (i in 0 until n) for (j in i + 1 until n) {
            val v = if (pair[i][j].seeded) pair[i][j].x else -1.0
            d[i][j] = v; d[j][i] = v
        }
        return anchorsFromDistances(d) to d
    }

}
