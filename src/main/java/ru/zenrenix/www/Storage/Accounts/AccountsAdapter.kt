/*
 * Shows driver accounts as RecyclerView rows inflated from row_account. Each row shows the
 * account's name and its amount with the currency name, coloured by sign. The adapter reads
 * accList on every count and bind, so rows follow whatever list is currently assigned to it. A tap
 * on a row passes that row's account to the callback.
 */
package ru.zenrenix.www.Storage.Accounts

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings
import ru.zenrenix.www.utils.Utils

class AccountsAdapter(
    var accList: java.util.ArrayList<DriverAccount> ,
    private val accountClickListener: (account: DriverAccount) -> Unit
) :
    RecyclerView.Adapter< AccountsAdapter.AccountViewHolder >() {

    override fun getItemCount(): Int {
        return accList.size
    }

    override fun onBindViewHolder(holder: AccountViewHolder, position: Int) {
        val item = accList[position]
        holder.bind(item, accountClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AccountViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.row_account, parent, false)
        return AccountViewHolder(adapterLayout)
    }

    class AccountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind( account: DriverAccount, clickListener: (account: DriverAccount) -> Unit) {
            itemView.findViewById<TextView>(R.id.textAccountName).text = account.name
            // An account whose id is -1 hides the amount view, and every other id shows it.
            itemView.findViewById<TextView>(R.id.textAccountAmount).visibility = if (account.id == -1) View.GONE else View.VISIBLE
            // The Double amount is narrowed to Float before formatting, so very large or very
            // precise values can lose digits.
            itemView.findViewById<TextView>(R.id.textAccountAmount).text = Utils.amnt2Str(account.amount.toFloat()) + " " + ServerSettings.getCurrencyName()


            val greenColor = ResourcesCompat.getColor( Core.getMainActivity().resources, R.color.green_button, null );
            val redColor = ResourcesCompat.getColor( Core.getMainActivity().resources, R.color.red, null );

            // Zero counts as non-negative, so 0.0 is green and -0.5 is red.
            itemView.findViewById<TextView>(R.id.textAccountAmount).setTextColor(if(account.amount >= 0) greenColor else redColor)
            // Handler() with no arguments binds to the calling thread's Looper, so bind must run
            // on a thread that has one, as RecyclerView's main thread does.
            val handler = Handler()
            // The click listener is attached on the next message loop pass
            handler.postDelayed({
                itemView.setOnClickListener { clickListener(account) }
            }, 1  )
        }
    }
}
