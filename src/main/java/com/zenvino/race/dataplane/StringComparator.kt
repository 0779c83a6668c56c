/*
 * Orders strings by String.compareTo, which compares UTF-16 code units.
 */
package com.zenvino.race.dataplane

private class StringComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = a.compareTo(b)
}
