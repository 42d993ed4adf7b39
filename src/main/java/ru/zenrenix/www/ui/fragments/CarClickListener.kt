package ru.zenrenix.www.ui.fragments

import android.view.View

import ru.zenrenix.www.ui.CandidateInfoAct

/**
 * Worksheet card tap: opens the candidate's car page.
 */
class CarClickListener(private val act: CandidateInfoAct) : View.OnClickListener {
    override fun onClick(v: View?) {
        act.putCarInfo()
    }
}
