/*
 * Function object returning a LookTrend's deliverToboNum, which may be null.
 */
package com.example.giantcollar.tv

object DeliverToboNumGetter : (TvLookApi.LookTrend) -> Long? {
    override fun invoke(trend: TvLookApi.LookTrend): Long? {
        return trend.deliverToboNum
    }
}
