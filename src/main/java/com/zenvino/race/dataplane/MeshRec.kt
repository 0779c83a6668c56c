package com.zenvino.race.dataplane

/** Parsed mesh/anchor-ranging measurement. */
internal data class MeshRec(
    val tagId: Int,
    val tsUs: Double,
    val a0Ms: Double?,
    val anchorId: Int,
    val ds: DoubleArray
)
