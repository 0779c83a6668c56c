package com.zenvino.race.dataplane

import java.util.Comparator

/** Orders loaded records by their time `t`. */
internal class LoadedTComparator : Comparator<ReplayEngine.Loaded> {
    /**
     * Sorts ascending by t. Equal times compare as 0, so a stable sort keeps them in input order.
     */
    override fun compare(a: ReplayEngine.Loaded, b: ReplayEngine.Loaded) =
        a.t compareTo b.t
}
