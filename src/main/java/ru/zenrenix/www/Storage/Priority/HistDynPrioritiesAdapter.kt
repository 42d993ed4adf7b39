/*
 * Shows dynamic priority history entries in a RecyclerView, one row_dynamic_priority row per list
 * item. Each bind looks up its views with findViewById and styles the row from the entry's status
 * and the sign of its priority.
 */
package ru.zenrenix.www.Storage.Priority

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import ru.zenrenix.www.R

class HistDynPrioritiesAdapter(var list: ArrayList<HistoryDynPriorityView>) : RecyclerView.Adapter<HistDynPrioritiesAdapter.ViewHolder>() {

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_dynamic_priority, parent, false))
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(value: HistoryDynPriorityView) {
            itemView.findViewById<TextView>(R.id.tv_name).text = value.name
            itemView.findViewById<TextView>(R.id.tv_description).text = value.description
            // Positive values get an explicit plus sign: 5 shows "+5", while -3 shows "-3" and 0
            // shows "0".
            itemView.findViewById<TextView>(R.id.tv_value).text = if (value.priority > 0) "+${value.priority}" else value.priority.toString()
            // Closed entries are grey whatever their sign. Otherwise negatives are red, and zero
            // or positive values are green.
            itemView.findViewById<TextView>(R.id.tv_value).setTextColor(itemView.context.resources.getColor(
                when {
                    value.status == StatusDynPriority.Closed -> R.color.gray
                    value.priority < 0                       -> R.color.red_main
                    else                                     -> R.color.green_main
                }
            ))
            itemView.findViewById<AppCompatTextView>(R.id.tv_time).text = value.time
            // The divider marks status: yellow for NotStart, green for Active, and red for any
            // other status.
            itemView.findViewById<View>(R.id.divider).setBackgroundResource(
                when (value.status) {
                    StatusDynPriority.NotStart -> R.color.yellow
                    StatusDynPriority.Active -> R.color.green_main
                    else -> R.color.red_main
                }
            )
            // INVISIBLE rather than GONE keeps the clock's space, so the row layout does not shift
            // when there is no time.
            itemView.findViewById<AppCompatTextView>(R.id.iv_clock).visibility = if (value.time.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
            // Only NotStart and Active rows stay transparent; every other status gets a low grey
            // tint.
            itemView.setBackgroundResource(
                when (value.status) {
                    StatusDynPriority.NotStart,
                    StatusDynPriority.Active -> R.color.transparent
                    else -> R.color.c_translucent_low_gray
                }
            )
        }
    }
}
