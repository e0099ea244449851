/*
 * Binds VIPRechargeAdapter to a RecyclerView hosted in a bare BaseActivity. The tests check the
 * text each row shows, which row is selected, and which Grade the click listener receives. row()
 * runs a fresh layout pass before every lookup, so clicks or a new data set are bound before the
 * view holder is read.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.graphics.Paint
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galdalio.clash.base.BaseActivity
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.RechargeInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VIPRechargeAdapterTest {
    /**
     * Worked prices per month: 30 over 30 days stays 30; 75 over 90 days is 75 / 3 = 25.00; 100
     * over 365 days is 100 / 12 = 8.33. The first grade's 3 gift days plus the firstPayGiftDay of
     * 7 match the "+10 days free" on row 0.
     */
    private val grades = listOf(Grade(30, "30", "45", 3), Grade(90, "75", "90", 0), Grade(365, "100", "540", 0))
    private val activity = Robolectric.buildActivity(BaseActivity::class.java).setup().get()
    private val adapter = VIPRechargeAdapter()
    private val list = RecyclerView(activity)
    private val reported = mutableListOf<Grade?>()

    private fun row(position: Int): VIPRechargeAdapter.VIPRechargeViewHolder {
        // Measuring and laying out at a fixed 1080x1920 makes the RecyclerView bind its rows.
        // Without that pass, findViewHolderForAdapterPosition finds no holder and the cast fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return list.findViewHolderForAdapterPosition(position) as VIPRechargeAdapter.VIPRechargeViewHolder
    }

    private fun show(info: RechargeInfo) {
        adapter.setCloudServiceList(info, activity)
        adapter.setListener(object : VIPRechargeAdapter.VIPRechargeItemClickListener {
            override fun onItemClick(grade: Grade?) {
                reported += grade
            }
        })
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = adapter
        activity.setContentView(list)
    }

    @Test
    fun showsOneRowPerGradeWithMonthlyPrices() {
        show(RechargeInfo(grades, "7", "0"))
        assertEquals("30-day VIP", row(0).tvDayTxt.text.toString())
        assertEquals("Only 30/month", row(0).tvDiscount.text.toString())
        assertEquals("Was 45", row(0).tvOriginalPrice.text.toString())
        assertTrue(row(0).tvOriginalPrice.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG != 0)
        assertEquals(View.VISIBLE, row(0).clRandomlySend.visibility)
        assertEquals("+10 days free", row(0).tvRandomlySend.text.toString())
        assertEquals("Only 25.00/month", row(1).tvDiscount.text.toString())
        assertEquals("365-day VIP", row(2).tvDayTxt.text.toString())
        assertEquals("Only 8.33/month", row(2).tvDiscount.text.toString())
        assertEquals("100", row(2).tvDayAverage.text.toString())
    }

    @Test
    fun tapReportsTheGradeAndMovesTheSelection() {
        show(RechargeInfo(grades, "7", "0"))
        assertTrue(row(0).rechargeItemRl.isSelected)
        // The first row is reported as soon as it is bound and selected, before any tap.
        assertEquals(listOf(grades[0]), reported)
        row(2).rechargeItemRl.performClick()
        assertEquals(grades[2], reported.last())
        assertTrue(row(2).rechargeItemRl.isSelected)
        // Only one row is selected at a time: the tap on row 2 clears row 0.
        assertFalse(row(0).rechargeItemRl.isSelected)
    }

    @Test
    fun giftLineIsHiddenWhenNoDaysAreGiven() {
        show(RechargeInfo(grades, "7", "0"))
        assertEquals(View.VISIBLE, row(0).clRandomlySend.visibility)
        // No gift days on the grade and a first-pay gift of "0" give 0 days, so the gift line must
        // hide. The test calls notifyDataSetChanged itself so the next layout rebinds row 0 with
        // the new grade.
        adapter.setCloudServiceList(RechargeInfo(listOf(Grade(30, "30", "45", 0)), "0", "0"), activity)
        adapter.notifyDataSetChanged()
        assertEquals(View.GONE, row(0).clRandomlySend.visibility)
    }
}
