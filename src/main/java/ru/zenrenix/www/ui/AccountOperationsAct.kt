/*
 * Shows one account's operations for a single day, with previous and next arrows and a date picker
 * for moving between days. onCreate calls update, which fills the adapter from
 * AccountsStorage.operations and the date from AccountsStorage.operDate, and only then calls
 * initViews. prev, next and selectDate all go through getOperations: it clamps the requested day,
 * asks Network for that day's operations, and updates the date text and arrows. update runs again
 * whenever AccountsStorage calls its updateListener, which this activity is only between onResume
 * and onPause. An accountId of -1 marks a term account, which hides the operation list and shows a
 * text summary instead.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.Group
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import java.util.Date

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Accounts.AccountOperation
import ru.zenrenix.www.Storage.Accounts.AccountOperationsAdapter
import ru.zenrenix.www.Storage.Accounts.AccountsStorage
import ru.zenrenix.www.interfaces.UpdateListener
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Utils

class AccountOperationsAct: AppCompatActivity(), View.OnClickListener, UpdateListener {

    companion object {
        /**
         * Returns false instead of throwing when no activity can handle the intent.
         */
        @JvmStatic
        fun show(context: Context, accountId: Int): Boolean {

            return try {
                val intent = Intent(context, AccountOperationsAct::class.java).apply {
                    putExtra("accountId", accountId)
                }
                context.startActivity(intent)
                true
            }catch (e: ActivityNotFoundException) {
                false
            }
        }
    }

    // Properties
    lateinit var adapter: AccountOperationsAdapter

    /**
     * Both colours are read through Core.getMainActivity while this activity is being constructed,
     * before onCreate, so the main activity must already exist.
     */
    val colorGreen = ResourcesCompat.getColor(Core.getMainActivity().resources, R.color.green_button, null)
    val colorRed = ResourcesCompat.getColor(Core.getMainActivity().resources, R.color.red, null)

    var operations: ArrayList<AccountOperation> = ArrayList()
    private var accountId: Int = 0
    var currentUnixTime = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        this.setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()


        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()

        setContentView(R.layout.account_operations)

        adapter = AccountOperationsAdapter { operationItemClicked(it) }


        findViewById<RecyclerView>(R.id.recyclerViewOperations).layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        findViewById<RecyclerView>(R.id.recyclerViewOperations).adapter = adapter

        // update must run before initViews, because initViews matches accounts against the
        // accountId field and only update sets that field from the extras.
        update()
        initViews()

        if(AccountsStorage.operations != null) {
            currentUnixTime = AccountsStorage.operDate
            findViewById<TextView>(R.id.textDate).setText( Utils.unixDate2Text(this, currentUnixTime ))

            val today = Utils.date2UnixTime( Date(Core.getServerCurrentTimeMillis()) )
            // Counts the shown day as one of the days up to today: if today is 172800 seconds
            // later, 172800 / 86400 + 1 = 3. When the stored date is today or later, the result is
            // -1, which hides the next arrow.
            val deltaDays =  if (today > currentUnixTime) {
                (today - currentUnixTime) / (24 * 3600) + 1
            } else {
                -1
            };

            updateNavigateViews( deltaDays )
        }

    }

    private fun initViews() {
        findViewById<AppCompatImageView>(R.id.imageViewBack).setOnClickListener( this )
        findViewById<AppCompatImageView>(R.id.imageCalendarPrev).setOnClickListener( this )
        findViewById<AppCompatImageView>(R.id.imageCalendarNext).setOnClickListener( this )
        findViewById<TextView>(R.id.textDate).setOnClickListener( this )

        // Stays hidden until updateNavigateViews decides whether a later day can be reached.
        findViewById<AppCompatImageView>(R.id.imageCalendarNext).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.textTop).text = ""


        val arguments = intent?.extras
        var isTermAccount = false
        if(arguments != null) {
            // This local value only decides isTermAccount; the field of the same name is the one
            // compared below.
            val accountId = arguments.getInt("accountId", 0)
            if (accountId == -1) {
                isTermAccount = true
            }
        }

        if (isTermAccount) {

            findViewById<Group>(R.id.groupOperations)?.visibility = View.GONE
            findViewById<TextView>(R.id.textAccounTerm).text = Core.getTaximeterData().drvInfo.termAccountsDecorated
            findViewById<TextView>(R.id.textBalanceTop).visibility = View.GONE


            findViewById<TextView>(R.id.textTop).text = getString(R.string.s_term_account)
        }
        else {
            findViewById<TextView>(R.id.textAccounTerm).visibility = View.GONE
            findViewById<Group>(R.id.groupOperations)?.visibility = View.VISIBLE

            findViewById<TextView>(R.id.textBalanceTop).visibility = View.VISIBLE
        }

        // mainAccount must be non-null here. If no account matches, the title text stays as set
        // above.
        if (AccountsStorage.mainAccount!!.id == accountId) {
            findViewById<TextView>(R.id.textTop).text = AccountsStorage.mainAccount!!.name
            findViewById<TextView>(R.id.textBalanceTop).text = Utils.amnt2Str(AccountsStorage.mainAccount!!.amount.toFloat())
            findViewById<TextView>(R.id.textBalanceTop).setTextColor( if (AccountsStorage.mainAccount!!.amount >= 0) colorGreen else colorRed)
        }
        else {
            AccountsStorage.accounts?.forEach {
                if (it.id == accountId) {
                    findViewById<TextView>(R.id.textTop).text = it.name
                    findViewById<TextView>(R.id.textBalanceTop).text = Utils.amnt2Str(it.amount.toFloat())
                    findViewById<TextView>(R.id.textBalanceTop).setTextColor( if (it.amount >= 0) colorGreen else colorRed)
                    // Leaves initViews, not just the loop, as soon as the account is found.
                    return
                }
            }
        }
    }

    private fun operationItemClicked(operation: AccountOperation) {
        // Passes the operation's position in AccountsStorage.operations, the list the adapter
        // shows after update.
        OperationInfoAct.show(Core.getMainActivity(), AccountsStorage.operations!!.indexOf(operation))
    }

    override fun onClick(v: View) {
        when(v.id) {
            R.id.imageCalendarNext -> {
                next()
            }
            R.id.imageCalendarPrev -> {
                prev()
            }
            R.id.imageViewBack -> {
                finish()
            }
            R.id.textDate -> {
                selectDate()
            }
        }
    }

    private fun next() {
        // Steps one day of 86400 seconds; getOperations clamps days that are in the future or past
        // the allowed limit.
        val nextUnixTime = currentUnixTime + 24 * 60 * 60
        getOperations(nextUnixTime)
    }

    private fun selectDate() {
        val dialogDatePickerClc = object : DialogMsg.IDialogDatePickerListener {
            override fun onResult(result: Boolean, result_unixTime: Int) {
                if (result) {
                    getOperations(result_unixTime)
                }
            }
        }

        DialogMsg(this).showDatePicker(R.string.s_select_date, dialogDatePickerClc)
    }

    private fun prev() {
        val prevUnixTime = currentUnixTime - 24 * 60 * 60
        getOperations(prevUnixTime)
    }

    private fun updateNavigateViews(deltaDays: Int) {
        // Next is shown only when the shown day is at least one day before today.
        findViewById<AppCompatImageView>(R.id.imageCalendarNext).visibility = if (deltaDays > 1) View.VISIBLE else View.INVISIBLE

        // Prev is hidden once the shown day reaches the allowed window; an allowedOperationsDays
        // of 0 means no limit.
        findViewById<AppCompatImageView>(R.id.imageCalendarPrev).visibility =
        if (deltaDays >= AccountsStorage.allowedOperationsDays && AccountsStorage.allowedOperationsDays != 0) View.INVISIBLE else View.VISIBLE
    }

    private fun getOperations(reqUnixTime: Int) {
        // After update this is the same list object the adapter holds, so the view empties until
        // new data arrives.
        operations.clear()

        val today = Utils.date2UnixTime( Date(Core.getServerCurrentTimeMillis()) )

        var deltaDays =  if (today > reqUnixTime) {
            (today - reqUnixTime) / (24 * 3600) + 1
        } else {
            -1
        }

        var newUnixTime = reqUnixTime
        // A day after today, or today itself, gives -1 and is shown as today.
        if (deltaDays < 0) {
            //in the future? let's display today
            deltaDays = 1
            newUnixTime = today
        }

        // A limit of 0 sends any requested day unchanged.
        if (AccountsStorage.allowedOperationsDays == 0) {
            Network.getInstance().sendGetOperations(accountId, newUnixTime)
        }
        else {
            //enforce max allowed
            if (deltaDays > AccountsStorage.allowedOperationsDays) {
                deltaDays = AccountsStorage.allowedOperationsDays
                newUnixTime = today - (AccountsStorage.allowedOperationsDays - 1) * 24 * 3600
            }

            //request operations
            if (deltaDays <= AccountsStorage.allowedOperationsDays) {
                Network.getInstance().sendGetOperations(accountId, newUnixTime)
            }
        }
        // The new date and arrows are shown at once, before any reply arrives.
        currentUnixTime = newUnixTime

        updateNavigateViews(deltaDays)

        findViewById<TextView>(R.id.textDate).text = Utils.unixDate2Text(this, currentUnixTime)

        adapter.notifyDataSetChanged()
    }

    override fun update() {
        // A null list hides the RecyclerView; the date and accountId are still refreshed below.
        val showEmptyText = AccountsStorage.operations == null

        findViewById<RecyclerView>(R.id.recyclerViewOperations).visibility =
            if (showEmptyText) View.GONE else View.VISIBLE

        val arguments = intent?.extras
        if(arguments != null) {
            accountId = arguments.getInt("accountId",0)
            if (accountId == -1) {
                //terminal account, no operations to load
                return
            }

            // Replaces the day chosen in getOperations with the date held in storage.
            currentUnixTime = AccountsStorage.operDate
            findViewById<TextView>(R.id.textDate).setText( Utils.unixDate2Text(this, AccountsStorage.operDate ))

            if (showEmptyText) {
                return
            }

            // The activity and the adapter share the storage's list, so clearing it in
            // getOperations also clears the storage copy.
            operations = AccountsStorage.operations!!

            adapter.operationList = operations
            adapter.notifyDataSetChanged()
        }
        else {
            // Without extras there is no account to show, so the activity closes.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        // Registers for storage updates only while the activity is in the foreground; onPause
        // removes the listener.
        AccountsStorage.updateListener = this
    }

    override fun onPause() {
        super.onPause()
        AccountsStorage.updateListener = null
    }
}
