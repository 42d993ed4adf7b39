/*
 * A sign-in screen that collects a driver login, password and car id as Preferences flags require,
 * saves them to Preferences and starts the core service through Core.startService before
 * finishing. Each onResume either builds the form with initViews or, when there is nothing to
 * enter, goes straight to okClick. In driver-candidate mode the activity is Candidate's
 * ResultListener from onResume to onPause. The onResult codes drive processCandidate and a polling
 * timer, which keeps candidateState current and stops once the candidate is confirmed or rejected.
 * The companion flag active is set by show and onStart and cleared in onStop, and show checks it
 * so it does not launch a second copy.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import kotlin.jvm.JvmStatic

import ru.taxi.id9902.R
import ru.zenrenix.www.Core
import ru.zenrenix.www.EverySecTimer
import ru.zenrenix.www.LocaleManager
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.CandidateState
import ru.zenrenix.www.Storage.Cars.AvailableCarStorage
import ru.zenrenix.www.interfaces.ResultListener
import ru.zenrenix.www.ui.Preferences.PreferencesAct
import ru.zenrenix.www.utils.Utils

class AuthorizationAct : AppCompatActivity(), ResultListener {
    /**
     * Snapshots taken in onCreate. checkNeedReCreateAct compares them on every resume to detect a
     * theme or language change made while the screen was paused, for example in the settings
     * screen.
     */
    private var lastTheme: Int = 0
    private var lang: String? = null
    /**
     * The last known candidate state string. Empty means none has been loaded yet, or the state
     * was cleared after ERROR or result code 5, and processCandidate treats that like having no
     * application.
     */
    private var candidateState = ""
    /**
     * Set only when a non-empty state is replaced by a different one. processCandidate consumes it
     * so the "confirmed" toast appears once.
     */
    private var candidateStateChanged = false

    /**
     * Also called on every timer tick, so the visibility check is what stops the number from being
     * appended again. An empty phone leaves the button untouched until the number becomes known.
     */
    private fun updateTaxiPhoneVisibility(phone: String) {
        val textPhone = findViewById<TextView>(R.id.btnTaxiPhone)
        // номер телефона дописывается к тексту кнопки один раз
        if (textPhone.visibility != View.VISIBLE && phone.isNotEmpty()) {
            textPhone.text = textPhone.text.toString() + phone
            textPhone.visibility = View.VISIBLE
        }
    }

    /**
     * Starts a fresh instance of the same class with this intent's extras and then finishes this
     * one, so the new instance reads the current theme in onCreate and the current locale in
     * attachBaseContext.
     */
    protected fun reCreateActivity() {
        val intent = Intent(baseContext, javaClass)
        val sourceExtras = this.intent.extras
        if (sourceExtras != null) {
            intent.putExtras(sourceExtras)
        }
        startActivity(intent)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs before setContentView so the layout inflates with the chosen theme and night mode.
        applyThemeSettings()
        supportActionBar?.hide()
        lastTheme = Preferences.getTheme()
        lang = Preferences.getString("lang", "default")
        tryAuth = false
        setContentView(R.layout.authorization)
    }

    /**
     * Login and password are required only when driver-id editing or candidate mode is on, and the
     * car id only when car editing is on. For example, with only car editing enabled and an empty
     * car field, the toast is shown and nothing is stored.
     */
    fun okClick() {
        var editId = findViewById<EditText>(R.id.editId)
        var editPaswword = findViewById<EditText>(R.id.editPassword)
        var editCar = findViewById<EditText>(R.id.editCarId)

        val editIdAuth = Preferences.getEditDriverIdBeforeStart() || Preferences.useDriverCandidate()

        if (!editIdAuth || (editId != null && editPaswword != null && (editId?.text.toString() != "") && (editPaswword?.text.toString() != ""))) {
            if (Preferences.getEditCarIdBeforeStart()) {
                if (editCar == null || editCar.text.toString() == "") {
                    Core.showToast(R.string.warn_not_param)
                    return
                }
            }

            if (Preferences.getEditDriverIdBeforeStart() || Preferences.useDriverCandidate()) {
                Preferences.setLogin(editId?.text.toString())

                if (Preferences.useDriverCandidate()) {
                    // Signing in ends candidate status polling.
                    if (timerCheckCandidateStatus.isLaunched()) {
                        timerCheckCandidateStatus.stop()
                    }
                }

                // The second argument is true only in candidate mode when the typed password
                // equals the candidate's stored one. Outside candidate mode the field was already
                // checked to be non-empty, so comparing it with an empty string gives false.
                Preferences.setPassword(editPaswword?.text.toString(), editPaswword?.text.toString() == if (Preferences.useDriverCandidate()) Candidate.candidate.password else "")
                // A password typed over the candidate's is kept for the next sign-in.
                if (Preferences.useDriverCandidate()) Candidate.reSavePassword(Preferences.getLogin(), Preferences.getPasswordHash())
            }

            if (Preferences.getEditCarIdBeforeStart()) {
                Preferences.setCarId(editCar?.text.toString())
            }

            // tryAuth is true only while Core.startService runs. The finally block clears it and
            // finishes the screen even if startService throws, and the exception then still
            // propagates.
            tryAuth = true
            try {
                Core.startService(Core.getMainActivity(), null)
            } finally {
                tryAuth = false
                this.finish()
            }
        } else {
            Core.showToast(R.string.warn_not_param)
        }
    }

    fun closeClick() {
        this.finish()
        Core.closeApplication(0)
    }

    override fun onStart() {
        super.onStart()
        active = true
    }

    fun showSetting() {
        PreferencesAct.show(this)
    }

    override fun finish() {
        super.finish()
    }

    override fun onStop() {
        active = false
        super.onStop()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        var res = true
        // Back closes the whole application instead of returning to a previous screen, and Menu
        // opens settings. Both report the key as handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeClick()
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSetting()
        } else {
            res = super.onKeyDown(keyCode, event)
        }

        return res
    }

    override fun onResume() {
        super.onResume()
        // Paired with the null listener in onPause, so Candidate results reach onResult only while
        // this screen is in the foreground.
        Candidate.setCandidateListener(this)
        // Runs before the form is built, so a pending recreation happens before any fields are
        // filled.
        checkNeedReCreateAct()
        if ((Preferences.getEditCarIdBeforeStart() || Preferences.getEditDriverIdBeforeStart()) || Preferences.showDriverCandidateAuth()) {
            initViews()
        } else {
            // Nothing needs entering here, so okClick runs at once with no user input. It still
            // shows the warning toast if candidate mode is on and the fields are empty.
            okClick()
        }
    }

    override fun attachBaseContext(newBase: Context) {
        // Wraps the base context through LocaleManager so resources resolve in the selected
        // language.
        super.attachBaseContext(LocaleManager.setLocale(newBase))
    }

    private fun initViews() {
        var editPaswword = findViewById<EditText>(R.id.editPassword)

        val editId = Preferences.getEditDriverIdBeforeStart() || Preferences.showDriverCandidateAuth()
        var editIdEnabled = editId

        // When AvailableCarStorage.useAvailableCars is set, the login and password fields are
        // hidden even if driver-id editing is on.
        if (editId && AvailableCarStorage.useAvailableCars) {
            editIdEnabled = false
        }

        var textId = findViewById<TextView>(R.id.textID)
        var editIdView = findViewById<EditText>(R.id.editId)
        if (editIdEnabled) {
            editIdView.setText(Preferences.getLogin())
        }
        textId.visibility = if (editIdEnabled) View.VISIBLE else View.GONE
        editIdView.visibility = if (editIdEnabled) View.VISIBLE else View.GONE
        editPaswword.visibility = if (editIdEnabled) View.VISIBLE else View.GONE

        var textTop = findViewById<TextView>(R.id.textTop)
        textTop.text = textTop.text.toString().replace("…", "")

        setTextInTextView(R.id.textTop, Core.getString(R.string.s_authorization).replace("…", ""))

        // The car id field is shown only when car editing is enabled and the candidate sign-in
        // view is not shown.
        val editCarId = Preferences.getEditCarIdBeforeStart() && Preferences.showDriverCandidateAuth() == false
        var textCarId = findViewById<TextView>(R.id.textCarId)
        var editCarView = findViewById<EditText>(R.id.editCarId)
        if (editCarId) {
            val carId = Preferences.getCarId()
            // A stored "0" is shown as an empty field, so the user must type a car id, because
            // okClick rejects an empty value.
            editCarView.setText(if (carId == "0") "" else Preferences.getCarId())
        }

        textCarId.visibility = if (editCarId) View.VISIBLE else View.GONE
        editCarView.visibility = if (editCarId) View.VISIBLE else View.GONE

        val btnOk = findViewById<View>(R.id.btnOk)
        btnOk.setOnClickListener(View.OnClickListener { v -> okClick() })

        val btnClose = findViewById<View>(R.id.btnClose)
        btnClose.setOnClickListener(View.OnClickListener { v -> closeClick() })

        val btnSetting = findViewById<View>(R.id.btnSetting)
        btnSetting.setOnClickListener(View.OnClickListener { v -> showSetting() })

        val btnConfPolicy = findViewById<View>(R.id.btn_confpolicy)
        btnConfPolicy.setOnClickListener(confPolicyListener)

        // The contract-offer button is visible only in candidate mode with a non-empty
        // candidate_contract_offer string. contractOfferListener opens that same string as a URL.
        setViewVisibility(R.id.btnContractOffer, if (Preferences.useDriverCandidate()) (Core.getString(R.string.candidate_contract_offer).length > 0) else false)
        setViewVisibility(R.id.btnNewDriver, false)
        if (Preferences.useDriverCandidate()) {
            val btnNewDriver = findViewById<View>(R.id.btnNewDriver)
            // Starting a new application stops polling first, then opens the admission-conditions
            // screen from the main activity.
            btnNewDriver.setOnClickListener {
                if (timerCheckCandidateStatus.isLaunched()) {
                    timerCheckCandidateStatus.stop()
                }
                ConditionOfAdmissionAct.show(Core.getMainActivity())
            }

            val btnContractOffer = findViewById<View>(R.id.btnContractOffer)
            btnContractOffer.setOnClickListener(contractOfferListener)

            candidateState = Candidate.loadCandidateState()

            // In the candidate sign-in view the heading and buttons follow processCandidate.
            // Otherwise, a CONFIRMED or STOPPED candidate whose driverId matches the saved login
            // has its password filled in and stored.
            if (Preferences.showDriverCandidateAuth()) {
                candidateState = Candidate.loadCandidateState()
                if (candidateState != CandidateState.CONFIRMED.state) {
                    setTextInTextView(R.id.textTop, Core.getString(R.string.auth_or_registry))
                }

                val btnTaxiPhone = findViewById<View>(R.id.btnTaxiPhone)
                btnTaxiPhone.setOnClickListener(taxiPhoneListener)
                updateTaxiPhoneVisibility(Candidate.getTaxiPhone())
                processCandidate()
            } else if ((candidateState == CandidateState.CONFIRMED.state || candidateState == CandidateState.STOPPED.state) && Candidate.candidate.password.isNotEmpty() && Candidate.candidate.driverId == Preferences.getLogin()) {
                editPaswword.setText(Candidate.candidate.password)
                Preferences.setPassword(Candidate.candidate.password, true)
            }
        }

        setViewVisibility(R.id.btnSetting, !Preferences.showDriverCandidateAuth())
    }

    /**
     * Acts as a state machine. Empty, ERROR or rejected shows the new-driver button, and a
     * rejected candidate either gets the button (once its info screen has been shown through
     * result 3) or triggers another info request. NEW shows the waiting text and requests info.
     * CONFIRMED copies the credentials into Preferences and the fields. Any other state changes
     * nothing.
     */
    private fun processCandidate() {
        if (candidateState.length == 0 || candidateState == CandidateState.ERROR.state || Candidate.isRejectedCandidate()) {
            if (Candidate.isRejectedCandidate()) {
                if (isShowingRejectedCandidate) {
                    setViewVisibility(R.id.btnNewDriver, true)
                    setViewVisibility(R.id.textWaiting, false)
                } else {
                    Candidate.getCandidateInfo()
                }
            }

            if (candidateState.length == 0 || candidateState == CandidateState.ERROR.state) {
                if (candidateState == CandidateState.ERROR.state) {
                    // Clearing ERROR means a later state arriving through onResult is not counted
                    // as a change, because candidateStateChanged requires a non-empty previous
                    // state.
                    candidateState = ""
                }
                setViewVisibility(R.id.btnNewDriver, true)
            }
        } else if (candidateState == CandidateState.NEW.state) {
            setViewVisibility(R.id.btnNewDriver, false)
            setViewVisibility(R.id.textWaiting, true)
            Candidate.getCandidateInfo()
        } else if (candidateState == CandidateState.CONFIRMED.state) {
            setViewVisibility(R.id.btnNewDriver, false)
            setViewVisibility(R.id.textWaiting, false)

            Preferences.setLogin(Candidate.candidate.driverId)
            Preferences.setPassword(Candidate.candidate.password, true)
            val editId = findViewById<EditText>(R.id.editId)
            val editPaswword = findViewById<EditText>(R.id.editPassword)
            editId.setText(Candidate.candidate.driverId)
            editPaswword.setText(Candidate.candidate.password)

            if (candidateStateChanged) {
                candidateStateChanged = false
                Core.showToastNewMessage(Core.getString(R.string.candidate_confirmed))
            }
        }
    }

    /**
     * Each tick reads Candidate.candidateFromTM and refreshes the phone button. A new state is
     * recorded and saved, and the timer stops; a rejection also opens the info screen. Confirmed
     * or rejected candidates end the tick, and any other outcome requests fresh info.
     */
    private val timerCheckCandidateStatus: EverySecTimer = object : EverySecTimer(60000) {
        override fun onTick() {
            var candidate = Candidate.candidateFromTM
            updateTaxiPhoneVisibility(Candidate.getTaxiPhone())
            if (candidate != null) {
                if (candidate.state != candidateState) {
                    setViewVisibility(R.id.textWaiting, false)

                    // Worked case: "" to NEW gives false because it is the first load, while NEW
                    // to CONFIRMED gives true.
                    candidateStateChanged = candidateState.length != 0 && candidateState != candidate.state
                    candidateState = candidate.state
                    Candidate.saveCandidateInfo(candidate)
                    stop()
                    if (candidateState == CandidateState.REJECTED.state) {
                        CandidateInfoAct.CandidateInfo.show(Core.getMainActivity())
                    }
                }

                if (candidateState == CandidateState.CONFIRMED.state || Candidate.isRejectedCandidate()) {
                    stop()
                    return
                }
            }
            Candidate.getCandidateInfo()
        }
    }

    private var isShowingRejectedCandidate = false
    /**
     * Codes 1 and 4 reload the state and reprocess it. Code 2 starts polling unless it is already
     * running. Code 3 records that the rejection screen was shown and opens it. Code 5 stops
     * polling, shows the new-driver button and clears the state. The result argument is not read.
     */
    override fun onResult(resultCode: Int, result: Any) {
        if (resultCode == 1 || resultCode == 4) {
            // The change flag is computed before candidateState is overwritten on the next line,
            // otherwise it would compare the new state with itself.
            candidateStateChanged = candidateState.length > 0 && candidateState != Candidate.loadCandidateState()
            candidateState = Candidate.loadCandidateState()
            processCandidate()
        } else {
            if (resultCode == 2) {
                if (!timerCheckCandidateStatus.isLaunched()) {
                    timerCheckCandidateStatus.start()
                }
            } else if (resultCode == 3) {
                isShowingRejectedCandidate = true
                CandidateInfoAct.CandidateInfo.show(this)
            } else if (resultCode == 5) {
                if (timerCheckCandidateStatus.isLaunched()) {
                    timerCheckCandidateStatus.stop()
                }
                setViewVisibility(R.id.btnNewDriver, true)
                setViewVisibility(R.id.textWaiting, false)
                candidateState = ""
            }
        }
    }

    override fun onPause() {
        Candidate.setCandidateListener(null)
        super.onPause()
    }

    override fun onDestroy() {
        // The candidate's status is polled only while this screen exists.
        if (timerCheckCandidateStatus.isLaunched()) {
            timerCheckCandidateStatus.stop()
        }
        super.onDestroy()
    }

    /**
     * A missing view is ignored, and hiding uses GONE so the hidden view takes no space in the
     * layout.
     */
    protected fun setViewVisibility(id: Int, visible: Boolean) {
        setViewVisibility(findViewById(id), visible)
    }

    /**
     * Does nothing if the id is absent or the view is not a TextView.
     */
    protected fun setTextInTextView(id: Int, text: CharSequence?) {
        val v = findViewById<View>(id)

        if (v != null && v is TextView) {
            v.text = text
        }
    }

    protected fun setViewVisibility(view: View?, visible: Boolean) {
        if (view == null) {
            return
        }

        view.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * A language change also makes Utils.deleteMapTiles run after the restart is requested; a
     * theme change alone does not.
     */
    private fun checkNeedReCreateAct() {
        val langChanged = Preferences.getString("lang", "default") != lang
        if (Preferences.getTheme() != lastTheme || langChanged) {
            // необходимо ручное пересоздание после изменения темы/языка
            reCreateActivity()
            applyThemeSettings()

            if (langChanged) {
                Utils.deleteMapTiles()
            }
        }
    }

    private fun applyThemeSettings() {
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
    }

    companion object {
        /**
         * True from show or onStart until onStop, and show reads it to avoid starting a second
         * instance.
         */
        var active = false
        @JvmStatic
        var tryAuth = false
            private set

        /**
         * These listeners are shared by every instance and use the clicked view's context to open
         * the URL held in a string resource.
         */
        private val confPolicyListener = View.OnClickListener { v ->
            v.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Core.getString(R.string.confpolicy_url))))
        }

        private val contractOfferListener = View.OnClickListener { v ->
            v.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Core.getString(R.string.candidate_contract_offer))))
        }

        /**
         * ACTION_DIAL opens the dialer with the taxi number filled in rather than placing the
         * call.
         */
        private val taxiPhoneListener = View.OnClickListener { v ->
            v.context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Candidate.getTaxiPhone())))
        }

        /**
         * Returns true without starting anything while active is set. It sets active right after
         * startActivity, so a second call made before onStart does not launch another copy.
         * REORDER_TO_FRONT brings an existing instance forward, and false is returned only when no
         * activity resolves the intent.
         */
        @JvmStatic
        fun show(context: Context): Boolean {
            try {
                if (active) {
                    return true
                }

                val auth = Intent(context, AuthorizationAct::class.java)
                auth.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                context.startActivity(auth)
                active = true
            } catch (e: ActivityNotFoundException) {
                return false
            }
            return true
        }
    }
}
