/*
 * Feeds a RecyclerView with account operations, inflating row_operation for each row. Each row
 * shows the name, the comment, a signed amount and the balance with the currency name. Clicking a
 * row passes its AccountOperation to the listener given to the constructor. Colors come from the
 * main activity's resources on each bind.
 */
package ru.zenrenix.www.Storage.Accounts

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import kotlin.math.abs

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

class AccountOperationsAdapter(private val operationClickListener: (AccountOperation) -> Unit) : RecyclerView.Adapter<AccountOperationsAdapter.AccountOperationViewHolder>() {

    /**
     * Must be assigned before the list binds, because getItemCount and onBindViewHolder
     * dereference it with !!.
     */
    var operationList: ArrayList<AccountOperation>? = null

    override fun getItemCount(): Int {
        return operationList!!.size
    }

    override fun onBindViewHolder(holder: AccountOperationViewHolder, position: Int) {
        holder.bind(operationList!![position], operationClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountOperationViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.row_operation, parent, false)
        return AccountOperationViewHolder(view)
    }

    class AccountOperationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(operation: AccountOperation, clickListener: (AccountOperation) -> Unit) {
            itemView.findViewById<TextView>(R.id.textName).text = operation.name
            itemView.findViewById<TextView>(R.id.textNameCaption).text = operation.comment
            // The sign comes from the type and the sum, and the amount is then shown as an
            // absolute value, so the sign appears only once.
            var text = Utils.getSignStr(operation.operationType, operation.sum)
            itemView.findViewById<TextView>(R.id.textValue).text = text + Utils.amnt2Str(abs(operation.sum.toFloat()))
            val colorPositive = ResourcesCompat.getColor(Core.getMainActivity().resources, R.color.green_button, null)
            val colorNegative = ResourcesCompat.getColor(Core.getMainActivity().resources, R.color.red, null)
            // Only a sign string exactly equal to "+" gets green; any other sign string is red.
            itemView.findViewById<TextView>(R.id.textValue).setTextColor(if (text == "+") colorPositive else colorNegative)
            text = Utils.amnt2Str(operation.balance.toFloat()) + " "
            itemView.findViewById<TextView>(R.id.textValueCaption).text = text + ServerSettings.getCurrencyName()
            // The row's click listener is attached after a short delay
            Handler().postDelayed({
                itemView.setOnClickListener { clickListener(operation) }
            }, 1)
        }
    }
}
