/*
 * Shows CarItem rows in a RecyclerView and reports a tapped row's item through the callback passed
 * in. onCreateViewHolder inflates the row layout, and onBindViewHolder passes the item at each
 * position to CarViewHolder.bind. bind fills the number, name and period texts and colours the
 * period. Since carList is a public var, rows refresh after a change only once the adapter is
 * notified.
 */
package ru.zenrenix.www.Storage.Cars

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import ru.zenrenix.www.R

class AvailableCarAdapter(var carList: ArrayList<CarItem>,
                          private val carClickListener: (carItem: CarItem) -> Unit
) : RecyclerView.Adapter<AvailableCarAdapter.CarViewHolder>() {

    override fun getItemCount(): Int = carList.size

    override fun onBindViewHolder(holder: CarViewHolder, position: Int) {
        val carItem = carList[position]
        holder.bind(carItem, carClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarViewHolder {
        // Passing parent with attachToRoot false gives the row its layout params without adding
        // it, since RecyclerView attaches rows itself.
        return CarViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.row_available_car, parent, false))
    }

    class CarViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind(car: CarItem,
                 clickListener: (carItem: CarItem) -> Unit) {
            itemView.findViewById<TextView>(R.id.carNumber).text = car.number
            itemView.findViewById<TextView>(R.id.carName).text = car.name
            itemView.findViewById<TextView>(R.id.carPeriod).text = car.carPeriod
            itemView.findViewById<TextView>(R.id.carPeriod).setTextColor(car.periodColor)

            // The click listener is attached on a later pass of this thread's looper, at least 1
            // ms after binding. Until then, a row bound to another car takes no click.
            itemView.setOnClickListener(null)
            Handler().postDelayed(Runnable { itemView.setOnClickListener { clickListener(car) } }, 1)

        }
    }
}
