/*
 * Shows account operations as swipeable pages, starting at the position passed in the "operPos"
 * extra. onCreate reads that position, hands it to OperationsSliderAdapter, selects that page, and
 * puts the operation's start time, formatted by Utils.unixDateTime2Text, in the header. A
 * page-change listener repeats the header update whenever another page is selected. It reads
 * AccountsStorage.operations by page position, so page positions must match list indexes, and the
 * list must be filled before this screen opens.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import kotlinx.android.synthetic.main.operation_pager.*
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Accounts.AccountOperation
import ru.zenrenix.www.Storage.Accounts.AccountsStorage
import ru.zenrenix.www.Storage.Accounts.OperationsSliderAdapter
import ru.zenrenix.www.utils.Utils

class OperationInfoAct : AppCompatActivity(), View.OnClickListener {
    /**
     * Stays -1 until onCreate reads the extra.
     */
    var operPos = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()
        setContentView(R.layout.operation_pager)
        // Without extras the screen closes at once, before any adapter or listener is set.
        if (intent == null || intent.extras == null) {
            finish()
            return
        }
        // A missing "operPos" key opens page 0.
        operPos = intent.extras!!.getInt("operPos", 0)
        imageViewBack.setOnClickListener(this)
        // Kept because inside the anonymous listener, this refers to the listener object rather
        // than the activity.
        val context = this
        val slideAdapter = OperationsSliderAdapter(this, operPos)
        // If the pager view is null, nothing is bound and the header stays empty.
        viewPagerOperations?.let {
            it.adapter = slideAdapter
            it.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
                override fun onPageSelected(position: Int) {
                    val operation: AccountOperation? = AccountsStorage.operations!![position]
                    textTop.text = Utils.unixDateTime2Text(context, operation!!.startTime)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
            it.currentItem = operPos
            // The header is also set here, so it shows the initial page's start time whether or
            // not selecting that page fired the listener.
            val operation: AccountOperation? = AccountsStorage.operations!![operPos]
            textTop.text = Utils.unixDateTime2Text(context, operation!!.startTime)
        }
    }

    override fun onClick(view: View) {
        if (view.id == ru.taxi.id9902.R.id.imageViewBack) {
            finish()
        }
    }

    companion object {
        /**
         * Экран отображения информации об операции по счету
         */
        @JvmStatic
        fun show(context: Context, operPos: Int): Boolean {
            return try {
                val intent = Intent(context, OperationInfoAct::class.java)
                // This key must match the one read in onCreate.
                intent.putExtra("operPos", operPos)
                context.startActivity(intent)
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }
        }
    }
}
