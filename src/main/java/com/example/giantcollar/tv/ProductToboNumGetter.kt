/*
 * Function object returning a LookTrend's productToboNum, which may be null.
 */
package com.example.giantcollar.tv

object ProductToboNumGetter : (TvLookApi.LookTrend) -> Long? {
    override fun invoke(trend: TvLookApi.LookTrend): Long? {
        return trend.productToboNum
    }
}
