/*
 * Orders triples by their integer first element, ascending, and ignores the other two elements.
 */
package com.example.giantcollar.tv

import kotlin.Triple
import kotlin.comparisons.compareValues

/** 按 Triple.first 排序 */
class TripleFirstComparator<T> : Comparator<Triple<Int, T, String>> {
    override fun compare(a: Triple<Int, T, String>, b: Triple<Int, T, String>) =
        compareValues(a.first, b.first)
}
