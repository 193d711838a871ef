package com.example.giantcollar.tv

/** Spec with no explicit start or end: returns null to null. */
fun specsJanToThisMonth(): Pair<String?, String?> = null to null
