package com.zenvino.race.dataplane

/** Orders samples by their time [Analysis.Sample.t]. */
private class SampleTimeComparator : Comparator<Analysis.Sample> {
    /**
     * Double ordering puts NaN after every value and -0.0 before 0.0.
     */
    override fun compare(a: Analysis.Sample, b: Analysis.Sample): Int = a.t.compareTo(b.t)
}
