/*
 * Shows the candidate admission conditions, with touches blocked and a progress spinner shown
 * until stopProgressBar is called. init resets the candidate if it already has an id or is in an
 * error state, registers this activity with Candidate and then requests the settings from the
 * server. The Next button stays disabled until the agreement box is ticked; pressing it closes
 * this screen and opens the candidate info screen.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import kotlin.jvm.JvmStatic
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate

/*
Условия приема кандидата. Пока настройки загружаются с сервера, экран заблокирован для касаний.
Кнопка "Далее" доступна только после согласия с условиями.
 */

class ConditionOfAdmissionAct : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()

        setContentView(R.layout.activity_condition_admission)

        init()
    }

    /**
     * Shows the settings' manual text, or the default condition when that text is empty, hides the
     * spinner and clears the touch block set by startProgressBar.
     */
    fun stopProgressBar() {
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        findViewById<TextView>(R.id.textCondition).text = if (Candidate.taxiSettings().manual.length > 0)
            Candidate.taxiSettings().manual
        else
            Core.getString(R.string.default_condition)

        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    fun init() {
        startProgressBar()
        findViewById<TextView>(R.id.textCondition).text = ""

        if (Candidate.candidate.id > 0 || Candidate.isErrorCandidateState())
            Candidate.reCreateCandidate()

        Candidate.setConditionAct(this)
        Candidate.getSettingsFromServer()

        // The box is reset to unchecked and the button disabled, so every run of init requires
        // agreeing again; each click copies the box state to the button.
        findViewById<CheckBox>(R.id.checkAgreement).isChecked = false
        findViewById<CheckBox>(R.id.checkAgreement).setOnClickListener {
            findViewById<Button>(R.id.btnNext).isEnabled = findViewById<CheckBox>(R.id.checkAgreement).isChecked
        }

        findViewById<AppCompatImageView>(R.id.imageViewBack).setOnClickListener {
            super.onBackPressed()
        }

        findViewById<Button>(R.id.btnNext).isEnabled = false
        findViewById<Button>(R.id.btnNext).setOnClickListener {
            // This screen is finished before the next one is shown, so going back from the
            // candidate info screen does not return here.
            finish()
            CandidateInfoAct.CandidateInfo.show(this)
        }
    }

    private fun startProgressBar() {
        findViewById<ProgressBar>(R.id.progressBar).isIndeterminate = true
        findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE

        // FLAG_NOT_TOUCHABLE makes the window ignore all touches until stopProgressBar clears it.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
    }

    companion object {
        /**
         *
         * @return Удалось ли открыть экран условий приема
         */
        @JvmStatic fun show(context: Context) : Boolean {
            return try {
                context.startActivity(Intent(context, ConditionOfAdmissionAct::class.java))
                true
            } catch (activityNotFoundException: ActivityNotFoundException) {
                false
            }
        }
    }
}
