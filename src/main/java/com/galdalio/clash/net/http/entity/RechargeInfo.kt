package com.galdalio.clash.net.http.entity

/**
 * The VIP plans on offer, with the days given on a first payment and on a later one.
 */
data class RechargeInfo(
    val grade: List<Grade>? = null,
    val firstPayGiftDay: String? = null,
    val notFirstPayGiftDay: String? = null
)
