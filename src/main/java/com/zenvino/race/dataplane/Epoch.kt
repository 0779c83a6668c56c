package com.zenvino.race.dataplane

/**
 * One solved tag.
 *
 * [dist] is the anchor distance matrix the solve used, with -1 for pairs
 * that carried no range. Optional and default-null. [anchors] is indexed by anchor id, null for an
 * anchor the layout has no position for.
 */
data class Epoch(val t: Double, val tagId: Int, var tag: DoubleArray?,
    var anchors: List<DoubleArray?>, val gate: Double, val nValid: Int,
    val dist: DoubleArray? = null)
