/*
 * Function object returning a LookTrend's testingToboNum, which may be null.
 */
package com.example.giantcollar.tv

object TestingToboNumGetter : (TvLookApi.LookTrend) -> Long? {
    override fun invoke(trend: TvLookApi.LookTrend): Long? {
        return trend.testingToboNum
    }
}
