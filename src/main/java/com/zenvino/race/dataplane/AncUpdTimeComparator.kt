/*
 * Orders anchor updates by ascending time t, using Double comparison.
 */
package com.zenvino.race.dataplane

private class AncUpdTimeComparator : Comparator<AncUpd> {
    override fun compare(a: AncUpd, b: AncUpd): Int = a.t.compareTo(b.t)
}
