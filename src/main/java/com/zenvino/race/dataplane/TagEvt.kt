package com.zenvino.race.dataplane

/** A tag position ([x], [y]) for tag [id] at time [t]. */
data class TagEvt(val t: Double, val id: Int, val x: Double, val y: Double)
