package com.zenvino.race.dataplane

import java.util.ArrayList
import java.util.HashMap

/** Per-pair Kalman filter state. */
internal class PairKf {
    var x = 0.0
    var p = 0.0
    var seeded = false
    val buf = DoubleArray(3)   // seed buffer
    var nbuf = 0
    var lastSrc = -1.0
    /**
     * Capacity 8 is only a starting size, and the list can grow past it.
     */
    val win = ArrayList<Double>(8)
    val lastZ = HashMap<Int, Double>() // tag -> last z
    var gated = 0
}
