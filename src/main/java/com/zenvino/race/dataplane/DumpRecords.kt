/*
 * Mutable holder that collects range records, mesh rows and time-stamped geometry states, plus an
 * anchor count and a timestamp unit.
 */
package com.zenvino.race.dataplane

internal data class DumpRecords(
    val rangeRecs: ArrayList<RangeRec> = ArrayList(),
    val meshRows: ArrayList<MeshRec> = ArrayList(),
    val geomStates: ArrayList<Pair<Double, DoubleArray>> = ArrayList(),
    var nAnchors: Int = 4,
    var tsUnit: String = "us",
)
