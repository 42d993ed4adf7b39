/*
 * Shows and collects a taxi driver candidate's personal, passport, licence, phone and attribute
 * data, backed by the shared Candidate store. On view creation, init hides fields that the
 * settings' candidateRequiredFields does not list, sets up adapters and listeners, then copies
 * stored values into the views. confirmInput checks only visible fields, stops at the first gap,
 * and may start an asynchronous referral-code check whose handler moves on to the next page. On
 * pause, fillDriverInfo writes the views back into Candidate. Picked dates live as unix-time ints
 * in the companion object and are converted between "dd.MM.yyyy" on screen and "yyyy-MM-dd" in
 * Candidate.
 */
package ru.zenrenix.www.ui.fragments

import android.app.DatePickerDialog
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Candidate.Data
import ru.zenrenix.www.Storage.Candidate.getLicenseTypeList
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.utils.DialogMsg
import ru.zenrenix.www.utils.Logger
import ru.zenrenix.www.utils.Utils
import ru.zenrenix.www.view.CandidateAttributesList
import ru.tinkoff.decoro.MaskImpl
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser
import ru.tinkoff.decoro.slots.Slot
import ru.tinkoff.decoro.watchers.MaskFormatWatcher

// Страница с данными водителя
class CandidateDriverFragment : Fragment() {
    /**
     * Text fields that confirmInput checks with one generic emptiness test; init rebuilds it on
     * each call.
     */
    private val lstTexts: ArrayList<EditText> by lazy {
        arrayListOf<EditText>()
    }

    /**
     * Position 0 shows the driver attribute list and position 1 means nothing chosen; any other
     * position of the spinner depends on this order. Being lazy, the strings are read once per
     * fragment instance.
     */
    private val attributesArr: List<String> by lazy {
        mutableListOf<String>().apply {
            add(Core.getString(R.string.my_attributes))
            add(Core.getString(R.string.not_selected))
        }
    }

    /**
     * Assigned in init; the later !! uses throw if any of them runs before init.
     */
    var spinner: Spinner? = null
    private var attrList: CandidateAttributesList? = null

    /**
     * Set only when the user picks "proceed" in showNoAttrsDialog, letting confirmInput skip the
     * missing-attributes check; init resets it to false.
     */
    private var alowedToNext: Boolean = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_candidate_driver, container, false)
    }

    // Слушатель назначается с задержкой, уже после установки начального выбора
    private fun setSpinnerListener() {
        // The Handler posts to the looper of the calling thread. The listener is set from both
        // init and onResume, so each attach replaces the previous one. Position 0 shows the list;
        // any other position hides it and clears the stored driver attributes through
        // updateDriverAttrList(false).
        Handler().postDelayed({
            spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                    updateDriverAttrList(position == 0)
                }

                override fun onNothingSelected(parent: AdapterView<*>?) {
                }
            }
        }, 1)
    }

    /**
     * Order matters here: the spinner must be found first, adapters must exist before
     * fillViewsFromCandidate selects stored items, and the listener is attached last so the
     * initial selection does not clear stored attributes.
     */
    fun init() {
        alowedToNext =false
        // setVisibleFields dereferences spinner with !!, so this assignment has to come first.
        spinner = requireView().findViewById(R.id.spinnerAttrs)
        setVisibleFields()

        //Устанавливаем маску для телефона
        if ("${Core.getString(R.string.phone_mask)}".isNotEmpty()) {
            // The field starts out holding the mask text; if a phone is stored,
            // fillViewsFromCandidate later replaces it.
            setFormatWatcher(requireView().findViewById<EditText>(R.id.editPhone), "${Core.getString(R.string.phone_mask)}")
            requireView().findViewById<EditText>(R.id.editPhone).setText("${Core.getString(R.string.phone_mask)}")
        }

        attrList = requireView().findViewById(R.id.driverAttrList)

        // Without a context the spinner gets no adapter and no listener.
        context?.let {
            val adapter = ArrayAdapter<String>(it, android.R.layout.simple_spinner_item, attributesArr)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner!!.adapter = adapter
            // A stored id of 0 or more comes from an earlier fillDriverInfo or from the dialog; -1
            // means none. For example, a stored 0 reselects "my attributes" and shows the list
            // with the earlier choices marked.
            if(Candidate.candidateAttrs.selectedDriverItemId >= 0) {
                spinner!!.setSelection(Candidate.candidateAttrs.selectedDriverItemId)
                updateDriverAttrList(Candidate.candidateAttrs.selectedDriverItemId == 0)
            }
            else {
                // With the two entries this is index 1, the "not selected" item, which leaves the
                // stored id untouched.
                spinner!!.setSelection(spinner!!.count - 1)
            }
            setSpinnerListener()
        }

        // The two buttons are kept exclusive by hand: clicking one unchecks the other. The !!
        // throws if the settings carry no required-field list.
        if (Candidate.taxiSettings().candidateRequiredFields!!.contains("gender")) {
            requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).setOnClickListener {
                requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked = false
            }
            requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).setOnClickListener {
                requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked = false
            }
            if (Candidate.candidate.gender.isEmpty()) {
                // Устанавливаем мужской пол, если он еще не установлен
                requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked= true
                // btnFemale is unchecked here, so getGender gives "male" and the default is stored
                // at once.
                Candidate.candidate.gender = getGender(requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked)
            }
        }

        requireView().findViewById<TextView>(R.id.editBirthdate).setOnClickListener {
            showDatePicker(requireView().findViewById<TextView>(R.id.editBirthdate))
        }

        requireView().findViewById<TextView>(R.id.editPassDate).setOnClickListener {
            showDatePicker(requireView().findViewById<TextView>(R.id.editPassDate))
        }

        requireView().findViewById<TextView>(R.id.editLicenseDate).setOnClickListener {
            showDatePicker(requireView().findViewById<TextView>(R.id.editLicenseDate))
        }

        // Текстовые поля
        lstTexts.clear()
        // Order of the list sets the order of the checks in confirmInput: address, passport
        // number, passport issuer, licence number.
        lstTexts.add(requireView().findViewById(R.id.editAddress))
        lstTexts.add(requireView().findViewById(R.id.editPassnumber))
        lstTexts.add(requireView().findViewById(R.id.editPassIssue))
        lstTexts.add(requireView().findViewById(R.id.editLicenseNumber))

        val settings = Candidate.taxiSettings()

        // Список городов
        context?.let {
            val adapter = ArrayAdapter<String>(it, android.R.layout.simple_spinner_item, settings.cities!!)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.spinnerCity).adapter = adapter
            // Список типов водительских прав
            val licTypelist = getLicenseTypeList()
            val licenseTypeAdapter = ArrayAdapter<String>(it, android.R.layout.simple_spinner_item, licTypelist)
            licenseTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            requireView().findViewById<Spinner>(R.id.spinnerLicenseType).adapter = licenseTypeAdapter
            // Index 1 is only the default; fillViewsFromCandidate reselects a stored licence type
            // after this.
            requireView().findViewById<Spinner>(R.id.spinnerLicenseType).setSelection(1)
        }

        // After the city and licence-type lists have their adapters, so that their stored choices hold
        fillViewsFromCandidate()

        // Теги для определения поля даты в DatePickerDialog
        requireView().findViewById<TextView>(R.id.editBirthdate).tag = 1
        // These values must match the tag checks in showDatePicker; changing one without the other
        // sends a picked date to the wrong companion field or to none.
        requireView().findViewById<TextView>(R.id.editLicenseDate).tag = 2

        // Устанавливаем нужные иконки для EditText, в зависимости от версии Андроида
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT) {
            // Icons are set only on API levels above KitKat.
            requireView().findViewById<EditText>(R.id.editFullname).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_fullname, 0, 0, 0)
            requireView().findViewById<EditText>(R.id.editPhone).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_phone, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.editBirthdate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_birthdate, 0, 0, 0)
            requireView().findViewById<EditText>(R.id.editAddress).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_address, 0, 0, 0)

            requireView().findViewById<TextView>(R.id.editPassDate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0)
            requireView().findViewById<TextView>(R.id.editLicenseDate).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_date, 0, 0, 0)
            requireView().findViewById<EditText>(R.id.editPassnumber).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_passport, 0, 0, 0)
            requireView().findViewById<EditText>(R.id.editLicenseNumber).setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_candidate_passport, 0, 0, 0)
        }
    }

    /**
     * UnderscoreDigitSlotsParser turns each underscore in the mask into a digit slot, and the
     * other characters become fixed text. createTerminated builds a mask that takes no input past
     * its last slot. The local mask shadows the parameter once the slots are parsed.
     */
    private fun setFormatWatcher(phone: EditText, mask: String) {
        val parser = UnderscoreDigitSlotsParser()
        val slots: Array<Slot> = parser.parseSlots(mask)
        val mask = MaskImpl.createTerminated(slots)
        mask.isHideHardcodedHead = true
        val formatWatcher = MaskFormatWatcher(mask)
        formatWatcher.installOn(phone)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // init is called here because every step in it needs requireView().
        init()
    }

    // Проверка введённых данных
    fun confirmInput(): Boolean {
        // Проверяем поля
        if (requireView().findViewById<EditText>(R.id.editFullname).visibility == View.VISIBLE &&
            requireView().findViewById<EditText>(R.id.editFullname).text.isEmpty()) {
            // Each failed check focuses the field, sets an error and returns false at once, so
            // only the first gap is reported. Fields that setVisibleFields hid are skipped, which
            // makes the settings decide what is required.
            requireView().findViewById<EditText>(R.id.editFullname).requestFocus()
            requireView().findViewById<EditText>(R.id.editFullname).error = Core.getString(R.string.warn_not_param)
            return false
        }

        // Checks a visible but empty phone field. A field still showing the mask is caught by the
        // next check instead.
        if (requireView().findViewById<EditText>(R.id.editPhone).visibility == View.VISIBLE &&
            requireView().findViewById<EditText>(R.id.editPhone).text.isEmpty()) {
            requireView().findViewById<EditText>(R.id.editPhone).requestFocus()
            requireView().findViewById<EditText>(R.id.editPhone).error = Core.getString(R.string.warn_not_param)
            return false
        }

        // Both sides are reduced by getPhoneNumber. A shown field that holds only what the mask
        // hard-codes, with every slot still empty, compares equal to the mask and is rejected as
        // unfilled.
        if (requireView().findViewById<EditText>(R.id.editPhone).visibility == View.VISIBLE &&
            getPhoneNumber(requireView().findViewById<EditText>(R.id.editPhone).text.toString()) == getPhoneNumber(Core.getString(R.string.phone_mask))) {
            requireView().findViewById<EditText>(R.id.editPhone).requestFocus()
            requireView().findViewById<EditText>(R.id.editPhone).error = Core.getString(R.string.warn_not_param)
            return false
        }

        // These are checked in the order set in init, so the first empty visible field in that
        // order gets focus.
        for (edit in lstTexts){
            if (edit.visibility == View.VISIBLE && edit.text.isEmpty()) {
                edit.requestFocus()
                edit.error = Core.getString(R.string.warn_not_param)
                return false
            }
        }

        if (requireView().findViewById<TextView>(R.id.editBirthdate).visibility == View.VISIBLE &&
            requireView().findViewById<TextView>(R.id.editBirthdate).text.isEmpty()) {
            // Date fields are TextViews opened by a picker, so they get a bare "!!!" error with no
            // icon, and requestFocusFromTouch is used so they can take focus in touch mode.
            requireView().findViewById<TextView>(R.id.editBirthdate).setError("!!!", null)
            requireView().findViewById<TextView>(R.id.editBirthdate).requestFocusFromTouch()
            return false
        }

        if (requireView().findViewById<TextView>(R.id.editPassDate).visibility == View.VISIBLE &&
            requireView().findViewById<TextView>(R.id.editPassDate).text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.editPassDate).setError("!!!", null)
            requireView().findViewById<TextView>(R.id.editPassDate).requestFocusFromTouch()
            return false
        }

        if (requireView().findViewById<TextView>(R.id.editLicenseDate).visibility == View.VISIBLE &&
            requireView().findViewById<TextView>(R.id.editLicenseDate).text.isEmpty()) {
            requireView().findViewById<TextView>(R.id.editLicenseDate).setError("!!!", null)
            requireView().findViewById<TextView>(R.id.editLicenseDate).requestFocusFromTouch()
            return false
        }

        // Blocks only when the attribute spinner is shown, no choice has been stored (-1) and the
        // user has not chosen to proceed; showNoAttrsDialog handles the rest.
        if (spinner!!.visibility == View.VISIBLE && Candidate.candidateAttrs.selectedDriverItemId == -1 && !alowedToNext) {
            showNoAttrsDialog()
            return false
        }

        // The check runs only with the referral system on, a non-empty code and a code not yet
        // confirmed. After a confirmation the flag is true, so a later call falls through to true.
        if(Candidate.taxiSettings().useReferralSystem){
            if(requireView().findViewById<EditText>(R.id.editReferralCode).text.isNotEmpty()){
                if(!Candidate.candidate.isCorrectReferralCode) { // код ещё не подтверждён, запускаем проверку
                    val referralHandler = object : Handler() { // хендлер для получения результата проверки кода
                        // The handler reads Candidate.candidate.isCorrectReferralCode when the
                        // message arrives, not a value carried in the message.
                        override fun handleMessage(msg: Message) {
                            if (view == null) { // the page was left before the answer came: the next Next checks again
                                Candidate.candidate.isCorrectReferralCode = false
                                return
                            }
                            if (Candidate.candidate.isCorrectReferralCode) (activity as CandidateInfoAct).nextClickFromDriverFragment() // код правильный, переходим дальше
                            else { // если код неправильный выдаём ошибку
                                requireView().findViewById<EditText>(R.id.editReferralCode).requestFocus()
                                requireView().findViewById<EditText>(R.id.editReferralCode).error = Core.getString(R.string.incorrect_referral_code)
                            }
                        }
                    }

                    Candidate.setReferralCodeHandler(referralHandler)
                    // Locale.ENGLISH makes the upper-casing independent of the device locale, so
                    // letters such as "i" always become "I".
                    Candidate.checkReferralCode(requireView().findViewById<EditText>(R.id.editReferralCode).text.toString().toUpperCase(Locale.ENGLISH)) // запускаем проверку кода
                    // Переход на следующую страницу произойдёт в хендлере, при условии, что код правильный
                    return false
                }
            }
        }
        return true
    }

    /**
     * Maps the female button state to the stored strings "female" or "male", the same strings
     * fillViewsFromCandidate matches when restoring.
     */
    private fun getGender(female: Boolean): String{
        return if (female) "female"
            else "male"
    }

    // заполняем всю инфу о водителе
    fun fillDriverInfo(){
        // Only fields named in the required list are written; the others keep their earlier values
        // in Candidate. Called from onPause, so it runs each time the page is left.
        val candidate = Candidate.candidate
        val reqField = Candidate.taxiSettings().candidateRequiredFields!!
        if (reqField.contains("city")){
            candidate.city = requireView().findViewById<Spinner>(R.id.spinnerCity).selectedItem.toString()
        }
        if (reqField.contains("name")){
            candidate.fullName = requireView().findViewById<EditText>(R.id.editFullname).text.toString()
        }
        if (reqField.contains("passport")){
            // Паспорт
            if (requireView().findViewById<Group>(R.id.groupPassport).visibility == View.VISIBLE) {
                candidate.passDate = requireView().findViewById<TextView>(R.id.editPassDate).text.toString()
                // Dashes become spaces here, and fillViewsFromCandidate strips the spaces when
                // showing the number again; "12-34" is stored as "12 34" and shown back as "1234".
                candidate.passNumber = requireView().findViewById<EditText>(R.id.editPassnumber).text.toString().replace("-", " ")
                candidate.passCode = requireView().findViewById<EditText>(R.id.editPassCode).text.toString()
                candidate.passIssue = requireView().findViewById<EditText>(R.id.editPassIssue).text.toString()

                // Joined as number, issuer, date and code with single spaces. trim removes the
                // trailing space when the code is empty.
                candidate.passport = candidate.passNumber + " "
                candidate.passport += candidate.passIssue + " "
                candidate.passport += candidate.passDate + " "
                candidate.passport += candidate.passCode
                candidate.passport = candidate.passport.trim()
            }
        }
        if (reqField.contains("gender")){
            candidate.gender = getGender(requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked)
        }

        if (reqField.contains("birthday")){
            // A picked date (non-zero int) wins over the text. The int is also saved in
            // candidateDates so fillViewsFromCandidate can restore it.
            candidate.birthdate = getISO8601DateStr(requireView().findViewById<TextView>(R.id.editBirthdate).text.toString(), lastBirthDateInt)
            Candidate.candidateDates.birthDateInt = lastBirthDateInt
        }
        if (reqField.contains("driver_license_expire_date")){
            candidate.driver_license_expire_date = getISO8601DateStr(requireView().findViewById<TextView>(R.id.editLicenseDate).text.toString(), lastDriverLicDateInt)
            Candidate.candidateDates.licenseExpireInt = lastDriverLicDateInt
        }
        if (reqField.contains("driver_license")){
            // Dashes become spaces, as with the passport number.
            candidate.driver_license = requireView().findViewById<EditText>(R.id.editLicenseNumber).text.toString().replace("-", " ")
        }
        if (reqField.contains("driver_license_type")){
            candidate.driver_license_type = requireView().findViewById<Spinner>(R.id.spinnerLicenseType).selectedItem.toString()
        }
        if (reqField.contains("phone")){
            candidate.phone = getPhoneNumber(requireView().findViewById<EditText>(R.id.editPhone).text.toString())
        }
        if (reqField.contains("address")){
            candidate.address = requireView().findViewById<EditText>(R.id.editAddress).text.toString()
        }

        // Upper-cases the field itself too, so what is shown matches what is stored.
        requireView().findViewById<EditText>(R.id.editReferralCode).setText(requireView().findViewById<EditText>(R.id.editReferralCode).text.toString().toUpperCase(Locale.ENGLISH))
        candidate.referralCode = requireView().findViewById<EditText>(R.id.editReferralCode).text.toString() // В любом случае записываем код, даже если код неверный

        // атрибуты
        if (attrList != null) {
            // data.data holds the same list object as selectedAttrList. Each entry is marked as a
            // driver attribute, and the spinner position is stored so init can restore the choice.
            attrList?.selectedAttrList?.apply {
                val data = Data<ArrayList<Attribute>>()
                data.data = this
                data.data?.forEach {
                    it.attrType = "driver_attributes" //Устанавливаем тип атрибута - Водитель
                }
                Candidate.candidateAttrs.driverAttrs = data
                Candidate.candidateAttrs.selectedDriverItemId = spinner!!.selectedItemPosition
            }
        }
    }

    private fun getPhoneNumber(phone: String): String{
        // Strips the mask characters, leaving digits and anything else such as "+"; for example
        // "(12) 34_-__" becomes "1234". confirmInput compares the field and the mask after this
        // reduction.
        return phone.replace("-", "").replace("(", "").replace(")", "").replace("_", "").replace(" ", "")
    }

    private fun showDatePicker(dateView: TextView){
        // The dialog opens on today's date.
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH)
        // The listener's year, month and dayOfMonth shadow the outer values, and the month arrives
        // zero-based, as Calendar uses it.
        val datePickerDialog = DatePickerDialog(context!!, android.R.style.Theme_Holo_Light_Dialog_MinWidth, DatePickerDialog.OnDateSetListener{ _, year, month, dayOfMonth ->
            val unixTimeInt = Utils.yearMonthDay2UnitTime(year, month, dayOfMonth)

            // A view tagged 1 updates lastBirthDateInt and one tagged 2 lastDriverLicDateInt. The
            // passport date has no tag and keeps only its text.
            if (dateView.tag == 1) {
                lastBirthDateInt = unixTimeInt
            } else if (dateView.tag == 2) {
                lastDriverLicDateInt = unixTimeInt
            }
            // "0" only gets past the empty-string guard in getOriginalDateStr; with a non-zero int
            // the text is ignored and the int is formatted.
            dateView.text = getOriginalDateStr("0", unixTimeInt)
        }, year, month, dayOfMonth)
        datePickerDialog.show()
    }

    private fun fillViewsFromCandidate(){
        // Fills only fields that are required and have a stored non-empty value, so empty views
        // keep their defaults, such as the mask text in the phone field.
        val candidate = Candidate.candidate
        val reqField = Candidate.taxiSettings().candidateRequiredFields!!

        // Выбираем город из списка
        if (reqField.contains("city") && Candidate.taxiSettings()?.cities != null) {
            if (candidate.city.isNotEmpty()) {
                // indexOf gives -1 when the stored city is not in the current settings list.
                requireView().findViewById<Spinner>(R.id.spinnerCity).setSelection(Candidate.taxiSettings().cities!!.indexOf(candidate.city))
            }
        }

        //Заполняем тип прав
        if (reqField.contains("driver_license_type") && candidate.driver_license_type.isNotEmpty()) {
            requireView().findViewById<Spinner>(R.id.spinnerLicenseType).setSelection(getLicenseTypeList().indexOf(candidate.driver_license_type))
        }

        // Заполняем ФИО
        if (reqField.contains("name") && candidate.fullName.isNotEmpty()) {
            requireView().findViewById<EditText>(R.id.editFullname).setText(candidate.fullName)
        }

        //Заполняем номер удостоверения
        if (reqField.contains("driver_license") && candidate.driver_license.isNotEmpty()) {
            // Spaces that fillDriverInfo put in place of dashes are removed for display.
            requireView().findViewById<EditText>(R.id.editLicenseNumber).setText(candidate.driver_license.replace(" ", ""))
        }

        // Паспорт
        if (reqField.contains("passport") && candidate.passport.isNotEmpty()) {
            // A non-empty state hides the whole passport block instead of filling it.
            if (candidate.state.isEmpty()) { // состояние не задано, заполняем паспортные поля
                requireView().findViewById<TextView>(R.id.editPassDate).setText(candidate.passDate)
                requireView().findViewById<EditText>(R.id.editPassnumber).setText(candidate.passNumber.replace(" ", ""))
                requireView().findViewById<EditText>(R.id.editPassCode).setText(candidate.passCode)
                requireView().findViewById<EditText>(R.id.editPassIssue).setText(candidate.passIssue)
            }
            else{ // иначе скрываем паспортные поля
                requireView().findViewById<Group>(R.id.groupPassport).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.editPassDate).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.editPassnumber).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.editPassCode).visibility = View.GONE
                requireView().findViewById<EditText>(R.id.editPassIssue).visibility = View.GONE
            }
        }
        // Пол
        if (reqField.contains("gender") && candidate.gender.isNotEmpty()) {
            when (candidate.gender){
                "female" -> requireView().findViewById<AppCompatRadioButton>(R.id.btnFemale).isChecked = true
                "male" -> requireView().findViewById<AppCompatRadioButton>(R.id.btnMale).isChecked = true
            }
        }
        // Дата рождения
        if (reqField.contains("birthday") && candidate.birthdate.isNotEmpty()){
            // The text comes from the companion int if it is non-zero, otherwise from the stored
            // ISO string. For example "2009-05-20" with an int of 0 gives "20.05.2009". The
            // companion then takes the int saved in candidateDates.
            requireView().findViewById<TextView>(R.id.editBirthdate).text = getOriginalDateStr(candidate.birthdate, lastBirthDateInt)
            lastBirthDateInt = Candidate.candidateDates.birthDateInt
        }
        // Дата удостоверения
        if (reqField.contains("driver_license_expire_date") && candidate.driver_license_expire_date.isNotEmpty()){
            requireView().findViewById<TextView>(R.id.editLicenseDate).text = getOriginalDateStr(candidate.driver_license_expire_date, lastDriverLicDateInt)
            lastDriverLicDateInt = Candidate.candidateDates.licenseExpireInt
        }
        // Телефон
        if (reqField.contains("phone") && candidate.phone.isNotEmpty()){
            requireView().findViewById<EditText>(R.id.editPhone).setText(candidate.phone)
        }
        // Адреса
        if (reqField.contains("address") && candidate.address.isNotEmpty()){
            requireView().findViewById<EditText>(R.id.editAddress).setText(candidate.address)
        }

        // Restored whether or not the referral system is on.
        requireView().findViewById<EditText>(R.id.editReferralCode).setText(candidate.referralCode)
    }

    fun updateDriverAttrList(visible: Boolean) {
        // Candidate.driverAttrs holds the attributes offered, and candidateAttrs.driverAttrs holds
        // the ones chosen.
        requireView().findViewById<CandidateAttributesList>(R.id.driverAttrList).visibility = getVisibility(visible)
        if(visible) {
            Candidate.driverAttrs?.apply {
                val selected = Candidate.candidateAttrs.driverAttrs?.data
                // Stored choices are matched to the offered list by id, so the selection holds the
                // offered instances. For example, stored ids 3 and 7 against offered ids 1, 3 and
                // 5 select only 3. With no stored choice the current selection is left as is.
                if (selected != null && selected.size > 0) {
                    attrList?.let{
                        it.selectedAttrList?.clear()
                    }
                    selected.forEach { attribute -> this.forEach {
                        existAttribute -> if (attribute.id == existAttribute.id) {
                            attrList?.let{
                                it.selectedAttrList?.add(existAttribute)
                            }
                        }
                    }}
                }
                attrList?.setList(this)
            }
        }
        else {
            // Hiding also clears the stored choice, so picking "not selected" discards earlier
            // attributes.
            attrList?.clear()
            Candidate.candidateAttrs.driverAttrs?.data?.clear()
        }
    }

    /**
     * Turns screen text into "yyyy-MM-dd". A non-zero int is formatted as "dd.MM.yyyy" first and
     * then reparsed, so the text counts only for the empty check and as a fallback.
     * SimpleDateFormat is lenient by default, so "32.01.2009" gives "2009-02-01". A ParseException
     * is logged and gives "".
     */
    private fun getISO8601DateStr(dateStrOrigin: String, unitTimeInt: Int): String {
        if (dateStrOrigin.isEmpty()) {
            return ""
        }
        val sdfIsoDateOrigin = SimpleDateFormat("dd.MM.yyyy") // исходный формат даты, например "20.05.2009"
        val sdfIsoDateGet = SimpleDateFormat("yyyy-MM-dd") // формат даты для перевода из даты "20.05.2009" в формат "2009-05-20"
        try {
            val date = if (unitTimeInt != 0) {
                sdfIsoDateOrigin.format(Date(Utils.unixTime2Date(unitTimeInt).time))
            } else {
                dateStrOrigin
            }
            return sdfIsoDateGet.format(sdfIsoDateOrigin.parse(date)).toString()
        } catch (exception: ParseException) {
            Logger.error(exception)
        }
        return ""
    }

    /**
     * The reverse of getISO8601DateStr: a non-zero int is formatted as "yyyy-MM-dd" and reparsed.
     * Otherwise the API string is parsed, so "2009-05-20" gives "20.05.2009". Empty or unparsable
     * input gives "".
     */
    private fun getOriginalDateStr(dateStrApi: String, unitTimeInt: Int): String {
        if (dateStrApi.isEmpty()) {
            return ""
        }
        val sdfIsoDateOrigin = SimpleDateFormat("dd.MM.yyyy") // Исходный формат даты
        val sdfIsoDateGet = SimpleDateFormat("yyyy-MM-dd") // Формат даты вида "2009-05-20"
        try {
            val date = if (unitTimeInt != 0) {
                sdfIsoDateGet.format(Date(Utils.unixTime2Date(unitTimeInt).time))
            } else {
                dateStrApi
            }
            return sdfIsoDateOrigin.format(sdfIsoDateGet.parse(date)).toString()
        } catch (exception: ParseException) {
            Logger.error(exception)
        }
        return ""
    }

    //Устанавливаем видимость полей, в зависимости от настроек
    private fun setVisibleFields(){
        // Since confirmInput and the lstTexts loop skip fields that are not visible, these
        // visibilities decide which fields are required. The passport code and date are set
        // separately from their group.
        val reqField = Candidate.taxiSettings().candidateRequiredFields!!
        requireView().findViewById<EditText>(R.id.editAddress).visibility = getVisibility(reqField.contains("address"))
        requireView().findViewById<EditText>(R.id.editFullname).visibility = getVisibility(reqField.contains("name"))
        requireView().findViewById<EditText>(R.id.editPhone).visibility = getVisibility(reqField.contains("phone"))
        requireView().findViewById<TextView>(R.id.editBirthdate).visibility = getVisibility(reqField.contains("birthday"))
        //Блок паспорт
        requireView().findViewById<Group>(R.id.groupPassport).visibility = getVisibility(reqField.contains("passport"))
        requireView().findViewById<EditText>(R.id.editPassCode).visibility = getVisibility(reqField.contains("passport"))
        requireView().findViewById<TextView>(R.id.editPassDate).visibility = getVisibility(reqField.contains("passport"))
        //Пол
        requireView().findViewById<Group>(R.id.groupGender).visibility = getVisibility(reqField.contains("gender"))
        //Город
        requireView().findViewById<Spinner>(R.id.spinnerCity).visibility = getVisibility(reqField.contains("city"))
        //Поле реферального кода
        requireView().findViewById<EditText>(R.id.editReferralCode).visibility = getVisibility(Candidate.taxiSettings().useReferralSystem)

        //Блок водительское удостоверение
        requireView().findViewById<TextView>(R.id.textLicense).visibility = getVisibility(
            reqField.contains("driver_license") ||
                    reqField.contains("driver_license_type") ||
                    reqField.contains("driver_license_expire_date"))
        requireView().findViewById<EditText>(R.id.editLicenseNumber).visibility = getVisibility(reqField.contains("driver_license"))
        requireView().findViewById<TextView>(R.id.editLicenseDate).visibility = getVisibility(reqField.contains("driver_license_expire_date"))
        requireView().findViewById<Spinner>(R.id.spinnerLicenseType).visibility = getVisibility(reqField.contains("driver_license_type"))

        // The attribute section and spinner show only when some driver attributes are offered; a
        // null list counts as zero.
        requireView().findViewById<View>(R.id.layoutAttributes).visibility = getVisibility((Candidate.driverAttrs?.size ?: 0) > 0)
        spinner!!.visibility = getVisibility((Candidate.driverAttrs?.size ?: 0) > 0)
        // The list starts visible only when the stored choice is "my attributes" (index 0).
        requireView().findViewById<CandidateAttributesList>(R.id.driverAttrList).visibility = getVisibility(Candidate.candidateAttrs.selectedDriverItemId == 0)
    }

    private fun getVisibility(visible: Boolean): Int{
        return if(visible) View.VISIBLE else View.GONE
    }

    private fun showNoAttrsDialog() {
        // it is true for "proceed": the flag lets the next confirmInput pass and navigation starts
        // at once. Otherwise the list is shown, scrolled to and selected as item 0, which also
        // stores 0 so the check passes next time.
        DialogMsg(activity).showMessageWithOkAndCancel(R.string.not_selected_attributes, "",
            R.string.proceed, R.string.select_attributes) {
            val act = (activity as CandidateInfoAct)
            if(it) { // продолжить без указания атрибутов
                alowedToNext = true
                act.nextClickFromDriverFragment()
            } else {
                updateDriverAttrList(true)
                act.scrollToDriverAttributes()
                Candidate.candidateAttrs.selectedDriverItemId = 0
                spinner!!.setSelection(0)
                spinner!!.requestFocusFromTouch()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Replaces the listener that onPause removed. On first start this follows init's own call,
        // and the delayed post still keeps it behind the initial selection.
        setSpinnerListener()
    }

    /**
     * Field values are written back to Candidate on every pause. The listener is removed here, and
     * onResume attaches a fresh one after init's initial selection.
     */
    override fun onPause() {
        fillDriverInfo()
        spinner!!.onItemSelectedListener = null
        super.onPause()
    }

    /**
     * These live in the companion, so they are shared by every instance of this fragment and
     * survive its recreation. A value of 0 means no date was picked, and the date converters then
     * fall back to the text.
     */
    companion object{
        // Переменные для временного(во фрагменте) хранения UnitTimeInt выбранных дат
        @JvmStatic
        var lastDriverLicDateInt : Int = 0
        @JvmStatic
        var lastBirthDateInt: Int = 0
    }
}
