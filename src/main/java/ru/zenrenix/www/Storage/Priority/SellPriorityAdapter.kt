/*
 * Adapts a nullable SellPriorities to an AdapterView. A null list gives zero rows. Each row
 * inflates row_sell_priority, or reuses the recycled view it is given, and fills tv_text with the
 * item's own getText.
 */
package ru.zenrenix.www.Storage.Priority

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import ru.zenrenix.www.R

/**
 * Rows of the "buy a priority" dialog: one SellPriority each
 */
class SellPriorityAdapter(private val activity: Activity, private val sellPriorities: SellPriorities?) : BaseAdapter() {

    override fun getCount(): Int = sellPriorities?.size ?: 0

    override fun getItem(position: Int): SellPriority = sellPriorities!![position]

    override fun getItemId(position: Int): Long = getItem(position).id.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row keeps its view tree as it was; only tv_text is rewritten here.
        val view = convertView ?: activity.layoutInflater.inflate(R.layout.row_sell_priority, parent, false)
        view.findViewById<TextView>(R.id.tv_text).text = getItem(position).getText(activity)
        return view
    }
}
