/*
 * Shows the VIP recharge plans as a selectable list, one row per entry of the current recharge
 * info's grade list. Each row gets a label that depends on its day count, its prices, a background
 * and title image, and an optional line showing how many gift days it carries. setCloudServiceList
 * must run before the adapter is attached, because item counting, inflation and binding all read
 * the recharge info and context it stores. Selection is a single index. A row tap reports the
 * grade to the listener, moves the index and rebinds every row.
 */
package com.galdalio.clash.fragment.recharge.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.cncat.vpn.common.log.Log
import com.galdalio.clash.R
import com.galdalio.clash.net.http.entity.Grade
import com.galdalio.clash.net.http.entity.RechargeInfo
import java.math.BigDecimal
import java.math.RoundingMode

class VIPRechargeAdapter :
    RecyclerView.Adapter<VIPRechargeAdapter.VIPRechargeViewHolder>() {
    /**
     * Set only by setCloudServiceList. Inflation and every string lookup depend on it.
     */
    private var context: Context? = null
    /**
     * Reading this before setCloudServiceList throws, because the property is lateinit.
     */
    lateinit var rechargeInfo: RechargeInfo
    /**
     * Starts at 0, so the first row is selected before any tap.
     */
    private var selectedPosition = 0

    inner class VIPRechargeViewHolder(view: View) :
        RecyclerView.ViewHolder(view) {
        val rechargeItemRl: ConstraintLayout = itemView.findViewById(R.id.rl_recharge_item)
        val tvDayTxt: TextView = itemView.findViewById(R.id.tvDayTxt)
        val tvDayAverage: TextView = itemView.findViewById(R.id.tvDayAverage)
        val tvDiscount: TextView = itemView.findViewById(R.id.tvDiscount)
        val clRandomlySend: ConstraintLayout = itemView.findViewById(R.id.clRandomlySend)
        val tvRandomlySend: TextView = itemView.findViewById(R.id.tvRandomlySend)
        val cyn: TextView = itemView.findViewById(R.id.cyn)
        val tvOriginalPrice: TextView = itemView.findViewById(R.id.tvOriginalPrice)
        val aivTitle: AppCompatImageView = itemView.findViewById(R.id.aivTitle)

    }

    private var listener: VIPRechargeItemClickListener? = null

    /**
     * A null grade list counts as empty, so no rows are created.
     */
    override fun getItemCount(): Int {
        return rechargeInfo.grade?.size ?: 0
    }

    /**
     * The position parameter is captured by the click lambda below. That is sound only because
     * each tap rebinds every row through notifyDataSetChanged, which refreshes the captured
     * values.
     */
    @SuppressLint("NotifyDataSetChanged", "SetTextI18n")
    override fun onBindViewHolder(holder: VIPRechargeViewHolder, @SuppressLint("RecyclerView") position: Int) {
        if (rechargeInfo.grade != null) {
            // Adding the strike-through with a bitwise OR leaves the flag set, not toggled, when a
            // recycled holder is bound again.
            holder.tvOriginalPrice.paintFlags =  holder.tvOriginalPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG

            val grade = rechargeInfo.grade!![position]
            // A grade with null days gets none of the text, images, selection state or click
            // handler set below. A recycled holder then keeps what it showed before.
            grade.days?.let { day->

                val cycleGiveDay = rechargeInfo.grade?.getOrNull(position)?.giftDay ?: 0
                // Each gift-day source falls back to 0 when null. For example, giftDay 5,
                // firstPayGiftDay 3 and notFirstPayGiftDay 0 give needGiveDay 8.
                val firstPayCycleGiveDay = rechargeInfo.firstPayGiftDay?.toInt() ?: 0
                val notFirstPayCycleGiveDay = rechargeInfo.notFirstPayGiftDay?.toInt() ?: 0
                val needGiveDay  = cycleGiveDay + firstPayCycleGiveDay + notFirstPayCycleGiveDay


                // Only 30, 90, 180 and 365 days get their own artwork. Any other day count reuses
                // the 30-day background and title image.
                when(day){
                    30->{
                        // Each "$" in the DayVip string is replaced with the day count.
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.DayVip).replace("$","30")
                        // For 30-day plans the discount line shows the plan amount itself, not a
                        // price divided by a number of months.
                        holder.tvDiscount.text = context!!.resources.getString(R.string.laPay) + rechargeInfo.grade!![position].amount + context!!.resources.getString(R.string.Discount).replace("$","")
                        rechargeInfo.grade?.getOrNull(position)?.amount?.let { average ->
                            holder.tvDayAverage.text = average
                            holder.tvOriginalPrice.text  = context!!.resources.getString(R.string.originalPrice).replace("$",rechargeInfo.grade?.getOrNull(position)?.originalPrice.toString())
                            holder.rechargeItemRl.setBackgroundResource(R.drawable.vip_recharge_30item)
                            holder.aivTitle.setImageResource(R.mipmap.ym30vip)
                        }

                    }
                    90->{
                        holder.tvDayTxt.text =context!!.resources.getString(R.string.DayVip).replace("$","90")
                        // The amount string is parsed to a double and divided by the plan's number
                        // of months, then rounded half-up to two decimals. For example, "299" / 3
                        // = 99.666… gives 99.67. A non-numeric amount throws here.
                        val monthlyPrice = BigDecimal(rechargeInfo.grade!![position].amount!!.toDouble()/3).setScale(2,RoundingMode.HALF_UP)
                        holder.tvDiscount.text = context!!.resources.getString(R.string.laPay) + monthlyPrice + context!!.resources.getString(R.string.Discount).replace("$","")
                        rechargeInfo.grade?.getOrNull(position)?.amount?.let { average ->
                            holder.tvDayAverage.text = average
                            holder.tvOriginalPrice.text  = context!!.resources.getString(R.string.originalPrice).replace("$",rechargeInfo.grade?.getOrNull(position)?.originalPrice.toString())
                            holder.rechargeItemRl.setBackgroundResource(R.drawable.vip_recharge_90item)
                            holder.aivTitle.setImageResource(R.mipmap.ym90vip)
                        }
                    }
                    180->{
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.DayVip).replace("$","180")
                        // Same rule with 6 months: "360" / 6 gives 60.00.
                        val monthlyPrice = BigDecimal(rechargeInfo.grade!![position].amount!!.toDouble()/6).setScale(2,RoundingMode.HALF_UP)
                        holder.tvDiscount.text = context!!.resources.getString(R.string.laPay) + monthlyPrice + context!!.resources.getString(R.string.Discount).replace("$","")
                        rechargeInfo.grade?.getOrNull(position)?.amount?.let { average ->
                            holder.tvDayAverage.text = average
                            holder.tvOriginalPrice.text  = context!!.resources.getString(R.string.originalPrice).replace("$",rechargeInfo.grade?.getOrNull(position)?.originalPrice.toString())
                            holder.rechargeItemRl.setBackgroundResource(R.drawable.vip_recharge_180item)
                            holder.aivTitle.setImageResource(R.mipmap.ym180vip)
                        }
                    }
                    365->{
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.DayVip).replace("$","365")
                        // Same rule with 12 months: "100" / 12 = 8.333… gives 8.33.
                        val monthlyPrice = BigDecimal(rechargeInfo.grade!![position].amount!!.toDouble()/12).setScale(2,RoundingMode.HALF_UP)
                        holder.tvDiscount.text = context!!.resources.getString(R.string.laPay) + monthlyPrice + context!!.resources.getString(R.string.Discount).replace("$","")
                        rechargeInfo.grade?.getOrNull(position)?.amount?.let { average ->
                            holder.tvDayAverage.text = average
                            holder.tvOriginalPrice.text  = context!!.resources.getString(R.string.originalPrice).replace("$",rechargeInfo.grade?.getOrNull(position)?.originalPrice.toString())
                            holder.rechargeItemRl.setBackgroundResource(R.drawable.vip_recharge_365item)
                            holder.aivTitle.setImageResource(R.mipmap.ym365vip)
                        }
                    }
                    else ->{
                        // For other day counts the discount line is not written, so it keeps
                        // whatever text the holder already had.
                        holder.tvDayTxt.text = context!!.resources.getString(R.string.DayVip).replace("$",day.toString())

                        rechargeInfo.grade?.getOrNull(position)?.amount?.let { average ->
                            holder.tvDayAverage.text = average
                            holder.tvOriginalPrice.text  = context!!.resources.getString(R.string.originalPrice).replace("$",rechargeInfo.grade?.getOrNull(position)?.originalPrice.toString())
                            holder.rechargeItemRl.setBackgroundResource(R.drawable.vip_recharge_30item)
                            holder.aivTitle.setImageResource(R.mipmap.ym30vip)
                        }
                    }
                }
                // Only the row at selectedPosition is marked selected. The others are cleared, so
                // a recycled holder does not keep an old highlight.
                if (selectedPosition == position) {
                    holder.rechargeItemRl.isSelected = true
                    // While the first row is the selection, every bind of it calls the listener
                    // again, so the listener can receive the same grade several times.
                    if (selectedPosition == 0){
                        listener?.onItemClick(rechargeInfo.grade?.getOrNull(position))
                    }
                } else {
                    holder.rechargeItemRl.isSelected = false
                }
                holder.rechargeItemRl.setOnClickListener {
                    // Logs the tapped position before the listener runs.
                    Log.i("TESSS position:"+position)
                    listener?.onItemClick(rechargeInfo.grade?.getOrNull(position))
                    // The listener gets the grade before the index moves. notifyDataSetChanged
                    // then rebinds all rows, which redraws the highlight.
                    selectedPosition = position
                    notifyDataSetChanged()

                }
                // The gift-day line is updated only when the grade's giftDay, firstPayGiftDay and
                // notFirstPayGiftDay are all non-null. The sum itself is needGiveDay, computed
                // above with 0 defaults. If any of the three is null, the line keeps its previous
                // visibility.
                rechargeInfo.grade?.getOrNull(position)?.giftDay?.let { cycleDay->
                    rechargeInfo.firstPayGiftDay?.let { firstPayGiftDay->
                        rechargeInfo.notFirstPayGiftDay?.let { notFirstPayGiftDay->
                            //总赠送时间=周期赠送多少天+首次付费赠送多少天+非首次付费赠送多少天.如果结果大于0就显示赠送时间
                            if (needGiveDay > 0){
                                holder.clRandomlySend.visibility= View.VISIBLE
                                // Each "$" in the GiveawayDay string is replaced with the summed
                                // gift days.
                                holder.tvRandomlySend.text =context!!.resources.getString(R.string.GiveawayDay).replace("$",needGiveDay.toString())
                            }else{
                                holder.clRandomlySend.visibility= View.GONE
                            }
                        }
                    }
                }

            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VIPRechargeViewHolder {
        // Inflates with the stored context, not parent.context, so setCloudServiceList must
        // already have run.
        val view =
            LayoutInflater.from(context)
                .inflate(R.layout.vip_recharge_list_item_layout, parent, false)
        return VIPRechargeViewHolder(view)
    }

    /**
     * Stores the data and context but does not call notifyDataSetChanged. When it is called after
     * the adapter is attached, a refresh must be triggered separately.
     */
    fun setCloudServiceList(rechargeInfo: RechargeInfo, context: Context) {
        this.rechargeInfo = rechargeInfo
        this.context = context
    }

    /**
     * Passing null removes the listener. Taps and first-row binds then report nothing.
     */
    fun setListener(listener: VIPRechargeItemClickListener?) {
        this.listener = listener
    }

    /**
     * Receives the grade of the selected row. It can be null when the list changes so that the
     * position no longer has an entry.
     */
    interface VIPRechargeItemClickListener {
        fun onItemClick(grade: Grade?)
    }

}
