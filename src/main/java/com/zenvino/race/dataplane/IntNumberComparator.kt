/*
 * Orders numbers by their Int value; fractions are truncated, so 2.9 compares equal to 2.1.
 */
package com.zenvino.race.dataplane

private class IntNumberComparator : Comparator<Number> {
    override fun compare(a: Number, b: Number): Int = a.toInt().compareTo(b.toInt())
}
