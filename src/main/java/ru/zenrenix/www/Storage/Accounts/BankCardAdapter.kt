/*
 * Lists bank card numbers in rows inflated from bank_card_row. Tapping a row's edit icon, rather
 * than the whole row, passes that card to the callback. bankCardList must be assigned before the
 * RecyclerView asks for the item count.
 */
package ru.zenrenix.www.Storage.Accounts

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import java.util.ArrayList

import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.BankCard.BankCard

class BankCardAdapter(private val editCardClickListener: (card: BankCard) -> Unit) :
    RecyclerView.Adapter<BankCardAdapter.BankCardViewHolder>() {

    var bankCardList: ArrayList<BankCard>? = null

    override fun getItemCount(): Int {
        // Because of `!!`, a null list throws NullPointerException here and in onBindViewHolder.
        return bankCardList!!.size
    }

    override fun onBindViewHolder(holder: BankCardViewHolder, position: Int) {
        val item = bankCardList!![position]
        holder.bind(item, editCardClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BankCardViewHolder {
        val adapterLayout = LayoutInflater.from(parent.context)
            .inflate(R.layout.bank_card_row, parent, false)
        return BankCardViewHolder(adapterLayout)
    }

    class BankCardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(bankCard: BankCard, clickListener: (card: BankCard) -> Unit) {
            itemView.findViewById<TextView>(R.id.textCardNumber).text = bankCard.cardNumber
            val handler = Handler()
            // The click listener is attached about 1 ms later on the Looper of the thread that
            // called bind, and it captures this bind's card.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    itemView.findViewById<AppCompatImageView>(R.id.imageBankCardEdit).setOnClickListener { clickListener(bankCard) }
                }
            }, 1)
        }
    }
}
