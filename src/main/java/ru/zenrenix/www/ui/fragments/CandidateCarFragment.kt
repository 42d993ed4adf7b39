/*
 * Shows and edits a taxi candidate's car details (mark, model, color, production year, plate) and
 * car attributes, reading from and writing back to the shared Candidate state. Once the view
 * exists, init attaches the spinner adapters, hides every field not named in
 * candidateRequiredFields, and then fills the views from Candidate.candidate. fillCarInfo copies
 * the view values back into Candidate and runs from onPause, so edits are kept whenever the
 * fragment leaves the foreground. confirmInput checks the visible fields in a fixed order and
 * stops at the first empty one.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import androidx.fragment.app.Fragment

import java.util.Calendar

import kotlinx.android.synthetic.main.fragment_candidate_car.view.*

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.view.CandidateAttributesList

class CandidateCarFragment : Fragment() {
    /**
     * Built once per fragment instance. For a current year Y the list is "", Y, Y-1, …, 1950, so
     * it holds Y-1950+2 entries and a year's index is its distance from Y plus one.
     */
    private val yearsList: List<String> by lazy {
        val currentYear = Calendar.getInstance().get(Calendar.YEAR)
        // Position 0 means "no year selected"
        listOf("") + (currentYear downTo 1950).map { it.toString() }
    }
    /**
     * Assigned only in fillViewsFromCandidate, and only when Candidate.carAttrs is non-null; while
     * it stays null, fillCarInfo leaves the stored attributes untouched.
     */
    var attrList: CandidateAttributesList? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_candidate_car, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    fun init() {
        // When the fragment has no context, neither spinner gets an adapter.
        context?.let { context ->
            requireView().spinnerCarColor.apply {
                // The double-bang throws if Candidate.carColors or its colors list is null.
                val colorsAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, Candidate.carColors?.colors!!)
                colorsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                adapter = colorsAdapter
                // count is read after the adapter is set, so the default selection is the last
                // color in the list.
                setSelection(count - 1)
            }
            requireView().spinnerYear.apply {
                val yearAdapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, yearsList)
                yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                adapter = yearAdapter
                setSelection(0)
            }
        }
        requireView().editCarMark.apply {
            hint = Core.getString(R.string.s_crew_info_profile_mark).replace(":", "")
        }
        // Filling has to come after the adapters are attached, because the spinner selections it
        // restores are positions in those adapters.
        setVisibilityFields()
        fillViewsFromCandidate()
    }

    /**
     * Only fields named in candidateRequiredFields are copied. The year is written only when a
     * real year is picked (position above 0), so a blank choice keeps the previous productionYear.
     */
    fun fillCarInfo() {
        Candidate.candidate.apply {
            Candidate.taxiSettings().candidateRequiredFields!!.also { existFields ->
                if (existFields.contains("brand"))
                    carMark = requireView().editCarMark.text.toString()
                if (existFields.contains("model"))
                    carModel = requireView().editCarModel.text.toString()
                if (existFields.contains("color"))
                    carColor = requireView().spinnerCarColor.selectedItem.toString()
                if (existFields.contains("production_year") && requireView().spinnerYear.selectedItemPosition > 0)
                    productionYear = requireView().spinnerYear.selectedItem.toString().toInt()
                if (existFields.contains("plate"))
                    gosNumber = requireView().editGosnumber.text.toString()
            }
            // Every selected attribute object is tagged "car_attributes" in place and wrapped in a
            // new Data that replaces candidateAttrs.carAttrs.
            attrList?.selectedAttrList?.let { selectedAttrs ->
                val attrsData = Data<ArrayList<Attribute>>()
                attrsData.data = selectedAttrs
                attrsData.data?.let {
                    for (attribute in it)
                        attribute.attrType = "car_attributes"
                }
                Candidate.candidateAttrs.carAttrs = attrsData
            }
        }
    }

    private fun fillViewsFromCandidate() {
        Candidate.candidate.apply {
            Candidate.taxiSettings().candidateRequiredFields!!.also { existFields ->
                if (existFields.contains("brand") && this.carMark.isNotEmpty())
                    requireView().editCarMark.also { it.setText(carMark) }
                if (existFields.contains("model") && this.carModel.isNotEmpty())
                    requireView().editCarModel.also { it.setText(carModel) }
                if (existFields.contains("color") && this.carColor.isNotEmpty())
                    requireView().spinnerCarColor.also { it.setSelection(Candidate.carColors!!.colors!!.indexOf(carColor)) }
                if (existFields.contains("production_year") && this.productionYear != 0)
                    requireView().spinnerYear.also { it.setSelection(yearsList.indexOf(this.productionYear.toString())) }
                if (existFields.contains("plate") && this.gosNumber.isNotEmpty())
                    requireView().editGosnumber.also { it.setText(gosNumber) }
            }
            // Stored attributes are matched to the available list by id, and the available
            // instances are the ones added to the selection. The selection is restored before
            // setList, and only when the stored list is non-empty; otherwise the current selection
            // is left as it is.
            Candidate.carAttrs?.let { existAttributes ->
                attrList = requireView().carAttrList
                Candidate.candidateAttrs.carAttrs?.data?.let {
                    if (it.size > 0) {
                        attrList?.selectedAttrList?.clear()
                        for (attribute in it) {
                            for (existAttribute in existAttributes)
                                if (attribute.id == existAttribute.id)
                                    attrList?.selectedAttrList?.add(existAttribute)
                        }
                    }
                }
                attrList!!.setList(existAttributes)
            }
        }
    }

    private fun setVisibilityFields() {
        Candidate.taxiSettings().candidateRequiredFields!!.also { existFields ->
            requireView().editCarMark.visibility = existFields.contains("brand").getVisibility()
            requireView().editCarModel.visibility = existFields.contains("model").getVisibility()
            requireView().spinnerCarColor.visibility = existFields.contains("color").getVisibility()
            requireView().editGosnumber.visibility = existFields.contains("plate").getVisibility()
            requireView().spinnerYear.visibility = existFields.contains("production_year").getVisibility()
        }
        // A null attribute list counts as size 0, so the attributes group is shown only when at
        // least one attribute exists.
        Candidate.carAttrs?.size.apply {
            if (this ?: 0 > 0)
                requireView().groupAttrs.visibility = true.getVisibility()
            else
                requireView().groupAttrs.visibility = false.getVisibility()
        }
    }

    /**
     * Returns true only when no visible field fails. The first failing field, in the order mark,
     * model, color, year, plate, gets the error and focus, and false is returned; hidden fields
     * are never checked.
     */
    fun confirmInput(): Boolean {
        requireView().apply {
            when {
                editCarMark.visibility == View.VISIBLE && editCarMark.text.isEmpty() -> {
                    editCarMark.also {
                        it.error = Core.getString(R.string.warn_not_param)
                        editCarMark.requestFocus()
                    }
                }
                editCarModel.visibility == View.VISIBLE && editCarModel.text.isEmpty() -> {
                    editCarModel.also {
                        it.error = Core.getString(R.string.warn_not_param)
                        editCarModel.requestFocus()
                    }
                }
                spinnerCarColor.visibility == View.VISIBLE && spinnerCarColor.selectedItem.toString().isEmpty() -> {
                    spinnerCarColor.requestFocus()
                }
                // Position 0 is the blank entry, so an unset year opens the spinner dropdown
                // instead of showing an error text.
                spinnerYear.visibility == View.VISIBLE && spinnerYear.selectedItemPosition <= 0 -> {
                    spinnerYear.also {
                        it.requestFocusFromTouch()
                        it.performClick()
                    }
                }
                editGosnumber.visibility == View.VISIBLE && editGosnumber.text.isEmpty() -> {
                    editGosnumber.also {
                        it.error = Core.getString(R.string.warn_not_param)
                        editGosnumber.requestFocus()
                    }
                }

                else -> return true
            }
            return false
        }
    }

    /**
     * Saving before super.onPause puts the entered values into Candidate while the view still
     * exists, since requireView throws once there is no view.
     */
    override fun onPause() {
        fillCarInfo()
        super.onPause()
    }

    /**
     * GONE, not INVISIBLE, so hidden fields take no layout space; confirmInput checks against
     * VISIBLE, so any GONE field is skipped.
     */
    private fun Boolean.getVisibility() =
            if (this) View.VISIBLE
            else View.GONE
}
