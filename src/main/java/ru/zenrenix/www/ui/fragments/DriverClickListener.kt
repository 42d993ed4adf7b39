package ru.zenrenix.www.ui.fragments

import android.view.View

import ru.zenrenix.www.ui.CandidateInfoAct

/**
 * Worksheet card tap: opens the candidate's driver page.
 */
class DriverClickListener(private val act: CandidateInfoAct) : View.OnClickListener {
    override fun onClick(v: View?) {
        act.putDriverInfo()
    }
}
