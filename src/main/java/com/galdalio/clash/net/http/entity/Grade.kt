package com.galdalio.clash.net.http.entity

/**
 * One VIP plan: its length in days, its price, the price before the discount and the days given
 * with it.
 */
data class Grade(
    val days: Int? = null,
    val amount: String? = null,
    val originalPrice: String? = null,
    val giftDay: Int? = null
)
