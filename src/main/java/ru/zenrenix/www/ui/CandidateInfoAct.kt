/*
 * Runs a multi-step candidate form: from a worksheet screen the driver, car and optional photo
 * screens are opened in turn, all swapped into one container and sharing the single Next button,
 * back image and header texts. chooseFragment rebinds those shared views to the chosen step and
 * stores its tag in currentTag, which addFragment and replaceFragment then use as both fragment
 * tag and back-stack name, so it must run before either. Each step checks and copies its input
 * into the shared Candidate object before moving on. Returning to the worksheet clears the back
 * stack and re-checks whether the candidate may be sent. Sending shows a blocking dialog and calls
 * Candidate.createCandidate, and the result comes back on a subscription opened at construction.
 */
package ru.zenrenix.www.ui

import android.app.ProgressDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.annotations.SerializedName
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.candidate_info.*
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.DriverCandidate
import ru.zenrenix.www.Storage.Candidate.carFields
import ru.zenrenix.www.Storage.Candidate.driverFields
import ru.zenrenix.www.ui.fragments.CandidateCarFragment
import ru.zenrenix.www.ui.fragments.CandidateDriverFragment
import ru.zenrenix.www.ui.fragments.CandidatePhotoFragment
import ru.zenrenix.www.ui.fragments.WorksheetFragment

class CandidateInfoAct : AppCompatActivity() {
    private val myFragmentManager: FragmentManager by lazy { supportFragmentManager }
    /**
     * Each step fragment is built once, on first use, and only when the fragment manager holds
     * nothing under that step's tag; an instance already held under the tag takes precedence.
     */
    private val driverFragment: CandidateDriverFragment by lazy { CandidateDriverFragment() }
    private val worksheetFragment: WorksheetFragment by lazy { WorksheetFragment() }
    private val carFragment: CandidateCarFragment by lazy { CandidateCarFragment() }
    private val photoFragment: CandidatePhotoFragment by lazy { CandidatePhotoFragment() }

    /**
     * These strings are the fragment tags; inTransaction adds "_TRANSACTION" to them for
     * back-stack names, and onBackPressed strips it off again.
     */
    val TAG_DRIVER_INFO:String = "TAG_DRIVER_INFO"
    val TAG_CAR_INFO:String = "TAG_CAR_INFO"
    val TAG_WORKSHEET:String = "TAG_WORKSHEET"
    val TAG_PHOTO:String = "TAG_PHOTO"

    /**
     * Holds the tag last passed to chooseFragment; inTransaction reads it to tag the fragment and
     * to decide whether to add a back-stack entry.
     */
    private var currentTag = ""

    /**
     * Created by startProgressBar, cancelled by the result handler and dismissed in onDestroy.
     */
    private var waitingForSendCandidateInfo: ProgressDialog? = null

    private var createCandidateObserver: Disposable? = null

    private var createCandidateChannel: ReceiveChannel<Int>? = null

    /**
     * The main dispatcher lets the result handler touch views directly; onDestroy cancels this
     * scope.
     */
    private val scope = CoroutineScope(Dispatchers.Main)


    init {
        // Reacts to the result of sending the candidate: -1 and 1 close the screen, 0 allows a retry
        scope.launch {
            Candidate.afterCreateCandidateChannel.openSubscription().consumeEach {
                // Values other than -1, 0 and 1 are ignored and leave the dialog showing.
                when (it) {
                    -1 -> {
                        waitingForSendCandidateInfo?.cancel()
                        finish()
                    }
                    1 -> {
                        waitingForSendCandidateInfo?.cancel()
                        finish()
                    }
                    0 -> {
                        waitingForSendCandidateInfo?.cancel()
                        btnNext.isEnabled = true
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is set before setContentView so the layout inflates with it.
        setTheme(Preferences.getTheme())
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()

        setContentView(R.layout.candidate_info)

        // init reads views of the layout, so it has to follow setContentView.
        init()
    }

    override fun onDestroy() {
        // The screen stops hearing the sending's result, and its waiting dialog goes with it.
        scope.cancel()
        waitingForSendCandidateInfo?.dismiss()
        super.onDestroy()
    }

    override fun onBackPressed() {

        // The count is read before super pops an entry; when it is 0 the worksheet was showing and
        // the default back closes the screen.
        val countFragment = myFragmentManager.backStackEntryCount
        super.onBackPressed()

        var curTag = ""

        if (countFragment > 0) {
            // Example: on the car step the stack holds driver and car entries; the pop leaves
            // TAG_DRIVER_INFO_TRANSACTION on top, giving TAG_DRIVER_INFO. With only the driver
            // entry, the pop leaves 0 entries and the worksheet is chosen.
            curTag = if (myFragmentManager.backStackEntryCount > 0)
                myFragmentManager.getBackStackEntryAt(myFragmentManager.backStackEntryCount - 1).name.orEmpty()
            else
                TAG_WORKSHEET

            if (curTag.isNotEmpty())
                curTag = curTag.replace("_TRANSACTION", "")

            if (curTag == TAG_WORKSHEET) {
                putWorksheetInfo()
            } else {
                // The returned fragment is dropped here, because the pop has already restored the
                // view; only the shared button, back image and header are rebound.
                chooseFragment(curTag)
            }

        }
    }

    fun putDriverInfo() {
        replaceFragment(chooseFragment(TAG_DRIVER_INFO))
    }

    fun putCarInfo() {
        replaceFragment(chooseFragment(TAG_CAR_INFO))
    }

    fun putPhotoInfo() {
        replaceFragment(chooseFragment(TAG_PHOTO))
    }

    private fun putWorksheetInfo() {

        // Every entry is popped at once, so the worksheet replace starts from an empty stack and
        // back from the worksheet leaves the activity.
        val countFragment = myFragmentManager.backStackEntryCount
        for (index in 0 until countFragment) {
            myFragmentManager.popBackStackImmediate()
        }

        replaceFragment(chooseFragment(TAG_WORKSHEET))
        checkEnabledNextButton()
    }

    private fun checkEnabledNextButton() {

        // Sending needs the required driver and car fields and attributes filled. With photo
        // views, Next is enabled only when all are ready, e.g. 2 of 3 ready keeps it disabled, and
        // it also stays disabled when photoTasks is null.
        val conditionForEnabling = (fieldsAreFilled(TAG_DRIVER_INFO) && fieldsAreFilled(TAG_CAR_INFO)
                && attrsAreFilled(TAG_DRIVER_INFO) && attrsAreFilled(TAG_CAR_INFO))

        if (conditionForEnabling) {
            if (Candidate.photoViewsSize() > 0) {
                btnNext.isEnabled = false
                Candidate.candidateAttrs.photoTasks?.let { photoTasks ->
                    btnNext.isEnabled = photoTasks.readyPhotoCount == Candidate.photoViewsSize()
                }
            } else
                btnNext.isEnabled = true
        } else
            btnNext.isEnabled = false
    }

    fun init() {
        btnNext.isEnabled = false

        // Adding the worksheet only when no fragment holds its tag keeps a second copy out of the
        // container.
        if (myFragmentManager.findFragmentByTag(TAG_WORKSHEET) == null) {
            chooseFragment(TAG_WORKSHEET)
            addFragment(worksheetFragment)
        }

        // Only a candidate with an empty state gets this check; otherwise Next stays as set above.
        if (Candidate.candidate.state.isEmpty())
            checkEnabledNextButton()

        textRejected.visibility = if (Candidate.candidate.state.isEmpty()) View.GONE else View.VISIBLE
        textRejected.text = Candidate.candidate.rejectionReason
    }

    private fun chooseFragment(tag: String): Fragment {
        // An instance already held under the tag comes first, the lazy field second; currentTag is
        // set here as a side effect for the following add or replace.
        var selectedFragment: Fragment? = myFragmentManager.findFragmentByTag(tag)
        currentTag = tag
        if (tag == TAG_WORKSHEET) {
            btnNext.text = Core.getString(R.string.post_request)

            btnNext.setOnClickListener {
                btnNext.isEnabled = false

                startProgressBar()

                Candidate.createCandidate()
            }

            imageViewBack.setOnClickListener {
                // Calling super skips this class's step handling; on the worksheet the stack is
                // empty, so this leaves the screen.
                super.onBackPressed()
            }

            textTop.text = Core.getString(R.string.worksheet)
            textRejected.visibility = if (Candidate.candidate.state.isEmpty()) View.GONE else View.VISIBLE
            textRejected.text = Candidate.candidate.rejectionReason

            if (selectedFragment == null)
                selectedFragment = worksheetFragment
        } else {
            // Next is enabled on every non-worksheet step; each step's confirmInput decides
            // whether the click moves on.
            btnNext.isEnabled = true
            textRejected.visibility = View.GONE
            btnNext.text = Core.getString(R.string.next)
            imageViewBack.setOnClickListener {
                onBackPressed()
            }

            if (tag == TAG_DRIVER_INFO) {
                btnNext.setOnClickListener {
                    nextClickFromDriverFragment()
                }
                textTop.text = Core.getString(R.string.driver)
                if (selectedFragment == null)
                    selectedFragment = driverFragment
            } else if (tag == TAG_CAR_INFO) {
                btnNext.setOnClickListener {
                    // After the car data is filled in, the flow goes to photos when there are
                    // photo views, or straight back to the worksheet otherwise.
                    if ((selectedFragment as CandidateCarFragment).confirmInput()) {
                        (selectedFragment as CandidateCarFragment).fillCarInfo()
                        if (Candidate.photoViewsSize() > 0) {
                            putPhotoInfo()
                        } else
                            putWorksheetInfo()
                    }
                }

                textTop.text = Core.getString(R.string.car)
                if (selectedFragment == null)
                    selectedFragment = carFragment
            } else if (tag == TAG_PHOTO) {
                btnNext.setOnClickListener {
                    if ((selectedFragment as CandidatePhotoFragment).confirmInput()) {
                        textRejected.visibility = View.GONE
                        (selectedFragment as CandidatePhotoFragment).fillPhotoViews()
                        putWorksheetInfo()
                    } else {
                        scrollToBadPhotoView()
                    }
                }

                textTop.text = Core.getString(R.string.menu_photo_inspection)
                if (selectedFragment == null)
                    selectedFragment = photoFragment
            }
        }
        // Only the four known tags get a fallback instance; for any other tag the result is
        // whatever the manager holds, and the non-null assertion throws when that is nothing.
        return selectedFragment!!
    }

    fun nextClickFromDriverFragment() {
        // The fragment is looked up by tag rather than taken from the lazy field, so the instance
        // actually shown is the one checked.
        val driverFragment = myFragmentManager.findFragmentByTag(TAG_DRIVER_INFO) as CandidateDriverFragment
        if (driverFragment.confirmInput()) {
            driverFragment.fillDriverInfo()
            Candidate.candidate.isCorrectReferralCode = false
            putCarInfo()
        }
    }

    fun scrollToDriverAttributes() {
        // Posting defers the scroll to the view's queue, so the offset is read after pending
        // layout.
        scrollFragment.post {
            val layoutAttributes = findViewById<View>(R.id.layoutAttributes)
            scrollFragment.scrollTo(0, layoutAttributes.top)
        }
    }

    private fun scrollToBadPhotoView() {
        val recyclerPhotoView = findViewById<RecyclerView>(R.id.recyclerPhotoView)
        if (recyclerPhotoView.adapter != null) {
            val adapter = recyclerPhotoView.adapter as CandidatePhotoFragment.PhotoAdapter
            val index = adapter.getPositionById(photoFragment.getFirstBadTaskId())
            // A negative index means no bad photo was found, so no scroll happens; nor does it for a
            // row not laid out.
            if (index >= 0)
                recyclerPhotoView.getChildAt(index)?.let { scrollFragment.smoothScrollTo(0, it.top) }
        }
    }

    private fun addFragment(fragment: Fragment) {
        myFragmentManager.inTransaction {
            this.add(R.id.fragment_container, fragment, currentTag)
        }
    }

    private fun replaceFragment(fragment: Fragment) {
        myFragmentManager.inTransaction {
            this.replace(R.id.fragment_container, fragment, currentTag)
        }
    }

    /**
     * Worksheet transactions get no back-stack entry, so back from it exits; any other step is
     * stacked under a name like TAG_CAR_INFO_TRANSACTION. commit is asynchronous.
     */
    private inline fun FragmentManager.inTransaction(func: FragmentTransaction.() -> Unit) {
        val fragmentTransaction = this.beginTransaction()
        fragmentTransaction.func()

        if (currentTag != TAG_WORKSHEET)
            fragmentTransaction.addToBackStack(currentTag + "_TRANSACTION")
        fragmentTransaction.commit()
    }

    // Fields of DriverCandidate are matched by the key of the driver JSON they are serialized under
    fun fieldsAreFilled(type: String): Boolean {
        // A field is checked only when its key is in the step's field list, present in jsonDriver
        // and listed as required; a required field whose value prints as an empty string fails the
        // step. With no jsonDriver nothing is checked, and the result is true.
        if (type == TAG_DRIVER_INFO) {
            for (key in driverFields) {
                Candidate.jsonDriver?.keySet()?.forEach { s ->
                    if (s == key && Candidate.taxiSettings().candidateRequiredFields!!.contains(s)) {
                        // The declared field is found by its SerializedName, since the order of
                        // declaredFields is not that of the JSON keys on every runtime.
                        val driverField = DriverCandidate::class.java.declaredFields.first { it.getAnnotation(SerializedName::class.java)?.value == s }
                        driverField.isAccessible = true

                        val value = driverField.get(Candidate.candidate).toString()

                        driverField.isAccessible = false

                        // This return leaves fieldsAreFilled itself, because forEach is inline, so
                        // the first empty required field ends the whole check.
                        if (value.isEmpty())
                            return false
                    }
                }
            }
        } else if (type == TAG_CAR_INFO) {
            for (key in carFields) {
                Candidate.jsonDriver?.keySet()?.forEach { s ->
                    if (s == key && Candidate.taxiSettings().candidateRequiredFields!!.contains(s)) {
                        // The car check finds the DriverCandidate field by its SerializedName too.
                        val carField = DriverCandidate::class.java.declaredFields.first { it.getAnnotation(SerializedName::class.java)?.value == s }
                        carField.isAccessible = true

                        val value = carField.get(Candidate.candidate).toString()

                        carField.isAccessible = false

                        if (value.isEmpty())
                            return false
                    }
                }
            }
        }

        // An unknown type string checks nothing and also ends here with true.
        return true
    }

    fun attrsAreFilled(type: String): Boolean {
        // Attributes count as missing only when the settings require them and their data is null;
        // any other type passes.
        if (type == TAG_DRIVER_INFO) {
            if (Candidate.taxiSettings().candidateRequiredFields!!.contains("driver_attributes")) {
                if (Candidate.candidateAttrs.driverAttrs?.data == null)
                    return false
            }
        } else if (type == TAG_CAR_INFO) {
            if (Candidate.taxiSettings().candidateRequiredFields!!.contains("car_attributes")) {
                if (Candidate.candidateAttrs.carAttrs?.data == null)
                    return false
            }
        }

        return true
    }

    /**
     * The nested holder starts this screen from any context and reports false instead of throwing
     * when no activity handles the intent.
     */
    class CandidateInfo {
        companion object {
            @JvmStatic
            fun show(context: Context): Boolean {
                return try {
                    context.startActivity(Intent(context, CandidateInfoAct::class.java))
                    true
                } catch (e: ActivityNotFoundException) {
                    false
                }
            }
        }
    }

    private fun startProgressBar() {
        // Each send makes a new dialog; as it cannot be cancelled, only the result handler or
        // onDestroy closes it.
        waitingForSendCandidateInfo = ProgressDialog(this)
        waitingForSendCandidateInfo?.let {  progressDialog ->
            progressDialog.setMessage(getString(R.string.waitMessage))
            progressDialog.setCancelable(false)
            progressDialog.show()
        }
    }
}
