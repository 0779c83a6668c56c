package com.zenvino.race.dataplane

// ---- configuration -------------------------------------------------------------------

/** Least-squares ranging configuration. */
data class LsCfg(
    val useCauchy: Boolean = true,
    val lsFScale: Double = 0.5,
    val residGate: Double = 2.0,
    val reseedGapS: Double = 1.0,
    val rangeMax: Double = 500.0,
    val minRanges: Int = 3,
    val winGate: Boolean = true,
    val looFallback: Boolean = true
)
