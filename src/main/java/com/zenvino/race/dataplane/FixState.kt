package com.zenvino.race.dataplane

/** Per-tag state: last fix position and its time. */
internal class FixState {
    var lastXy: DoubleArray? = null
    /**
     * Before any fix, now - lastT is infinite, so it is never recent.
     */
    var lastT: Double = Double.NEGATIVE_INFINITY
}
