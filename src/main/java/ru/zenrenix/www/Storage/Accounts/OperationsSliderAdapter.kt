/*
 * Shows each entry of AccountsStorage.operations as one swipeable ViewPager page, inflated from
 * operation_act and filled with the operation's name, signed amount, balance before and after, and
 * an optional comment. The pager calls getCount, then instantiateItem for the positions it needs.
 * instantiateItem adds the page to the container and returns the same view as the page key.
 * destroyItem removes that key, and isViewFromObject compares a page against it, so the layout
 * root must be a ScrollView.
 */
package ru.zenrenix.www.Storage.Accounts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.viewpager.widget.PagerAdapter
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.utils.Utils

class OperationsSliderAdapter(parentContext: Context?, private val operPos: Int) : PagerAdapter() {

    private var context: Context? = parentContext
    private var layout: LayoutInflater? = null

    override fun getCount(): Int {
        // The count is read from the shared list on every call, so AccountsStorage.operations must
        // be non-null before the pager binds, or the !! throws.
        return AccountsStorage.operations!!.size
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // The key returned by instantiateItem is the page view itself, so equality with the view
        // identifies the page; the cast throws if the layout root is not a ScrollView.
        return view == (obj as ScrollView)
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        layout = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layout!!.inflate(R.layout.operation_act, container, false)
        val textOperType = view.findViewById<TextView>(R.id.textOperName)
        val textCommentHeader = view.findViewById<TextView>(R.id.textComment)
        val textOperValue = view.findViewById<TextView>(R.id.textOperValue)
        val textBalanceValue = view.findViewById<TextView>(R.id.textBalanceValue)
        val textValue = view.findViewById<TextView>(ru.taxi.id9902.R.id.textValue)
        val textBalanceBefore = view.findViewById<TextView>(R.id.textBalanceBefore)
        val textComment = view.findViewById<TextView>(R.id.textCommentValue)
        val oper = AccountsStorage.operations!![position]
        // Each call inflates a fresh view, so the colon is appended once to the header text from
        // the layout rather than piling up.
        textCommentHeader!!.text = textCommentHeader.text.toString() + ":"
        textOperType!!.text = oper.name
        val colorGreen = ResourcesCompat.getColor(Core.getMainActivity().resources, R.color.green_button, null)
        val colorRed = ResourcesCompat.getColor(Core.getMainActivity().resources, R.color.red, null)
        val operSign = Utils.getSignStr(oper.operationType, oper.sum)
        val operValueText = operSign + Utils.amnt2Str(Math.abs(oper.sum.toFloat()))
        textOperValue!!.text = operValueText
        // Only the exact sign string "+" is shown green; any other result from getSignStr turns
        // the amount red.
        textOperValue.setTextColor(if (operSign == "+") colorGreen else colorRed)
        // Operation type 1 subtracts the sum from the balance
        val delta = if (oper.operationType == 1) -1 * oper.sum else oper.sum
        // oper.balance is the balance before the operation, shown again below. For example,
        // balance 1000 and sum 200 display 800 when operationType is 1 and 1200 for any other
        // type.
        textBalanceValue!!.text = Utils.amnt2Str((oper.balance + delta).toFloat())
        textValue!!.text = operValueText
        textValue.setTextColor(if (operSign == "+") colorGreen else colorRed)

        textBalanceBefore!!.text = Utils.amnt2Str(oper.balance.toFloat())
        textComment!!.text = oper.comment
        // An empty comment hides both the value and its header together.
        val visibility = if (oper.comment.isEmpty()) View.GONE else View.VISIBLE
        textComment.visibility = visibility
        textCommentHeader.visibility = visibility
        // PagerAdapter expects the page to be attached to the container before it is returned.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as ScrollView)
    }
}
