package com.zenvino.race.dataplane

/** One forward-filter record retained for the RTS backward pass. */
internal data class RtsStep(
    val x: DoubleArray,     // retained state
    val P: Array<DoubleArray>,  // retained covariance
    val xPred: DoubleArray, // predicted state
    val pPred: Array<DoubleArray>,
    val F: Array<DoubleArray> // transition used to reach this step
)
