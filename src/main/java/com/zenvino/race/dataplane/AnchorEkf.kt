package com.zenvino.race.dataplane

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.sqrt

private const val RANGE_SIGMA_SQ = 0.09     // range measurement variance (metres^2)
/**
 * Multiplied by the elapsed time in predict, so after dt = 5 each free coordinate's variance grows
 * by 0.0004 × 5 = 0.002.
 */
private const val BASE_Q_DENSITY = 0.0004    // position random-walk density

/**
 * Anchor-position EKF.
 *
 * It is seeded from the geometric anchor solve and refined with pairwise range
 * updates. New anchors are added by least-squares trilateration against the
 * anchors already placed. Each advance() that sees fresh ranges and adds no
 * anchor records one RtsStep with the filtered state/cov, the predicted
 * state/cov and an identity predict Jacobian, so an RTS smoother can run over
 * them later.
 */
internal class AnchorEkf {
    /**
     * Stays false until the geometric solve returns base ids, so advance keeps retrying init until
     * then.
     */
    var inited = false
    /**
     * Holds only free coordinates, so its size is two per anchor minus the three fixed ones.
     */
    var x = DoubleArray(0)
    var P = Array(0) { DoubleArray(0) }
    /**
     * Time of the last init or predict; predict measures dt from it.
     */
    var lastT = 0.0
    // anchorId -> index of its x (resp. y) coordinate in x, or -1 when that coordinate is fixed
    val px = HashMap<Int, Int>()
    val py = HashMap<Int, Int>()
    val pos = HashMap<Int, DoubleArray>()         // anchorId -> [x,y]
    var base: IntArray? = null
    val ids = ArrayList<Int>()                    // placed anchors, kept sorted
    /**
     * Last distKey seen per placed anchor; advance marks an anchor fresh when its current key
     * differs.
     */
    val lastKey = HashMap<Int, List<Double>>()

    // recorded filter steps for RTS smoothing
    val steps = ArrayList<RtsStep>()

    /**
     * Fixed coordinates read as 0.0, so b0 sits at the origin and b1 on y = 0. Must run after any
     * change to x or the index maps, since updateEdge and tryAdd read pos rather than x.
     */
    private fun rebuildPos() {
        for (id in ids) {
            pos[id] = doubleArrayOf(
                if (px.getValue(id) >= 0) x[px.getValue(id)] else 0.0,
                if (py.getValue(id) >= 0) x[py.getValue(id)] else 0.0,
            )
        }
    }

    private fun init(geomPos: Map<Int, DoubleArray>, baseIds: IntArray, rows: Map<Int, DoubleArray>, now: Double) {
        val b0 = baseIds[0]
        val b1 = baseIds[1]
        val b2 = baseIds[2]
        val placedIds = geomPos.keys.sorted()
        ids.clear()
        ids.addAll(placedIds)
        base = baseIds.copyOf()
        px.clear()
        py.clear()
        pos.clear()
        lastKey.clear()
        var n = 0
        // b0, b1 and b2 take the lowest indices. For four anchors: b1.x→0, b2.x→1, b2.y→2,
        // fourth→3,4, so n = 5.
        for (id in listOf(b0, b1, b2) + placedIds.filter { it != b0 && it != b1 && it != b2 }) {
            // b0 is the origin (both coordinates fixed); b1 lies on the x axis (y fixed)
            val freeX = id != b0
            val freeY = id != b0 && id != b1
            if (freeX) px[id] = n++ else px[id] = -1
            if (freeY) py[id] = n++ else py[id] = -1
        }
        x = DoubleArray(n)
        for (id in ids) {
            if (px.getValue(id) >= 0) x[px.getValue(id)] = geomPos.getValue(id)[0]
            if (py.getValue(id) >= 0) x[py.getValue(id)] = geomPos.getValue(id)[1]
        }
        // Each free coordinate starts with variance 0.04 (0.2 m) and no cross-correlation.
        P = Array(n) { i -> DoubleArray(n) { j -> if (i == j) 0.04 else 0.0 } }
        for (id in ids) {
            // Seeds the keys, so the first advance after init treats only changed rows as fresh.
            lastKey[id] = distKey(rows[id])
        }
        lastT = now
        inited = true
        rebuildPos()
    }

    private fun predict(now: Double) {
        // A clock going backwards gives dt = 0 instead of shrinking P.
        val dt = max(0.0, now - lastT)
        lastT = now
        val q = BASE_Q_DENSITY * dt
        for (i in x.indices) {
            P[i][i] += q
        }
    }

    /**
     * Scalar EKF update for one measured range. H is the distance gradient: +u for idI's free
     * coordinates and −u for idJ's, with fixed coordinates dropped.
     */
    private fun updateEdge(idI: Int, idJ: Int, dMeas: Double) {
        val pi = pos[idI] ?: return
        val pj = pos[idJ] ?: return
        val dx = pi[0] - pj[0]
        val dy = pi[1] - pj[1]
        var dist = sqrt(dx * dx + dy * dy)
        // Keeps ux and uy finite when both anchors coincide.
        if (dist < 1e-6) dist = 1e-6
        val ux = dx / dist
        val uy = dy / dist
        val n = x.size
        val H = DoubleArray(n)
        if (px.getValue(idI) >= 0) H[px.getValue(idI)] += ux
        if (py.getValue(idI) >= 0) H[py.getValue(idI)] += uy
        if (px.getValue(idJ) >= 0) H[px.getValue(idJ)] -= ux
        if (py.getValue(idJ) >= 0) H[py.getValue(idJ)] -= uy
        val PHt = DoubleArray(n)
        for (a in 0 until n) {
            var s = 0.0
            for (b in 0 until n) s += P[a][b] * H[b]
            PHt[a] = s
        }
        var S = RANGE_SIGMA_SQ
        for (a in 0 until n) S += H[a] * PHt[a]
        if (S < 1e-9) return
        // Example: measured 5.2 against predicted 5.0 gives y = 0.2, and each x[a] moves by K[a] ×
        // 0.2.
        val y = dMeas - dist
        val K = DoubleArray(n) { PHt[it] / S }
        for (a in 0 until n) x[a] += K[a] * y
        for (a in 0 until n) {
            for (b in 0 until n) {
                // This is P − K·H·P, with PHt standing in for H·P, which holds while P is
                // symmetric.
                P[a][b] -= K[a] * PHt[b]
            }
        }
        // Later edges in the same batch linearise around the updated positions.
        rebuildPos()
    }

    // Places a new anchor by linearised least-squares trilateration against at least 3 placed anchors.
    private fun tryAdd(idNew: Int, rows: Map<Int, DoubleArray>, now: Double): Boolean {
        // The row is indexed by anchor id, and only entries above zero count as ranges.
        val dist = rows[idNew] ?: return false
        val nb = ArrayList<Pair<Int, Double>>()
        for (k in dist.indices) {
            if (ids.contains(k) && dist[k] > 0.0 && pos.containsKey(k)) {
                nb.add(k to dist[k])
            }
        }
        if (nb.size < 3) return false
        // Subtracting the reference circle from each other circle gives linear rows 2(p_s − p_r)·q
        // = |p_s|² − |p_r|² + d_r² − d_s².
        val (refId, dr) = nb[0]
        val xr = pos.getValue(refId)[0]
        val yr = pos.getValue(refId)[1]
        var A00 = 0.0
        var A01 = 0.0
        var A11 = 0.0
        var B0 = 0.0
        var B1 = 0.0
        for (t in 1 until nb.size) {
            val (sId, sD) = nb[t]
            val pxv = pos.getValue(sId)[0]
            val pyv = pos.getValue(sId)[1]
            val ax = (pxv - xr) * 2.0
            val ay = (pyv - yr) * 2.0
            val bi = pxv * pxv - xr * xr + (pyv * pyv - yr * yr) + (dr * dr - sD * sD)
            // Accumulates the 2×2 normal equations AᵀA·q = Aᵀb.
            A00 += ax * ax
            A01 += ax * ay
            A11 += ay * ay
            B0 += ax * bi
            B1 += ay * bi
        }
        val det = A00 * A11 - A01 * A01
        // Collinear neighbours make det near zero, and the anchor stays unplaced.
        if (abs(det) < 1e-9) return false
        // Cramer's rule on the 2×2 system.
        val nx = (B0 * A11 - B1 * A01) / det
        val ny = (A00 * B1 - A01 * B0) / det
        val n = x.size
        px[idNew] = n
        py[idNew] = n + 1
        x = x + doubleArrayOf(nx, ny)
        // Old rows are padded with zero cross-covariance, and the new x and y each get variance
        // 1.0.
        P = Array(n + 2) { i ->
            when {
                i < n -> P[i] + doubleArrayOf(0.0, 0.0)
                i == n -> DoubleArray(n + 2) { j -> if (j == n) 1.0 else 0.0 }
                else -> DoubleArray(n + 2) { j -> if (j == n + 1) 1.0 else 0.0 }
            }
        }
        ids.add(idNew)
        ids.sort()
        lastKey[idNew] = distKey(rows[idNew])
        rebuildPos()
        return true
    }

    /**
     * After init, one call finds anchors whose rows changed, tries to place unplaced ids, then
     * runs one predict followed by range updates from each fresh anchor.
     */
    fun advance(rows: Map<Int, DoubleArray>, now: Double) {
        if (!inited) {
            val (geomPos, baseIds) = solveAnchorsGeometric(rows)
            if (baseIds != null) {
                init(geomPos, baseIds, rows, now)
            }
            return
        }
        val fresh = ArrayList<Int>()
        for (id in ArrayList(ids)) {
            val row = rows[id] ?: continue
            val key = distKey(row)
            if (key != lastKey[id]) {
                fresh.add(id)
                lastKey[id] = key
            }
        }
        // Taken before tryAdd can grow the state, so a join is seen below.
        val dimBefore = x.size
        for (k in rows.keys) {
            // Each success adds to ids at once, so a later key can trilaterate against an anchor
            // placed earlier in this loop.
            if (!ids.contains(k) && tryAdd(k, rows, now)) {
                fresh.add(k)
            }
        }
        // With nothing fresh, lastT is left unchanged, so the next predict covers the whole gap.
        if (fresh.isEmpty()) return

        predict(now)
        val xPred = x.copyOf()
        // Deep copies are needed because updateEdge changes x and P in place.
        val pPred = P.map { it.copyOf() }.toTypedArray()
        for (id in fresh) {
            val dist = rows[id] ?: continue
            for (k in dist.indices) {
                val v = dist[k]
                if (k != id && !(v <= 0.0) && ids.contains(k)) {
                    updateEdge(id, k, v)
                }
            }
        }
        // When the state grew, no step is recorded, because its size no longer matches earlier
        // steps.
        val joined = x.size != dimBefore
        if (!joined) {
            val d = x.size
            // predict only adds noise, so the transition Jacobian is the identity.
            val F = Array(d) { i -> DoubleArray(d) { j -> if (i == j) 1.0 else 0.0 } }
            steps.add(RtsStep(x.copyOf(), P.map { it.copyOf() }.toTypedArray(), xPred, pPred, F))
        }
    }
}
