package com.zenvino.race.dataplane

/** An anchor update at time [t] for anchor [id], carrying its distances [dist]. */
data class AncUpd(val t: Double, val id: Int, val dist: DoubleArray)
