package com.zenvino.race.dataplane

/** Parsed anchor-ranging measurement. */
internal data class RangeRec(
    val tagId: Int,
    val tsUs: Double,
    val a0Ms: Double?,
    val tloc: Int,
    val ds: DoubleArray
)
