/*
 * Keeps one shared driver candidate in memory, saves it to and loads it from candidate.txt, and
 * talks to the TM API through Retrofit calls that all run asynchronously. getSettingsFromServer
 * loads car colors and taxi settings. The settings reply fills driverAttrs, carAttrs and
 * taxiPhotoViews, then starts requests that merge attribute and photo-view records into those
 * lists by id. createCandidate posts the fields the settings mark as required, and sendPhotoViews
 * then uploads photos one request at a time, each reply starting the next. Results reach callers
 * as codes on the ResultListener, as ints on afterCreateCandidateChannel, and as an empty message
 * to a one-shot Handler for referral checks.
 */
package ru.zenrenix.www.Storage.Candidate

import android.os.Handler
import android.util.Base64
import android.util.Log

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.BroadcastChannel
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Retrofit.TMApiService
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.interfaces.ResultListener
import ru.zenrenix.www.ui.ConditionOfAdmissionAct
import ru.zenrenix.www.utils.Utils

object Candidate {
    /**
     * One shared instance. reCreateCandidate and fillCandidateInfo overwrite its fields in place
     * instead of replacing it, so references held elsewhere stay current.
     */
    val candidate: DriverCandidate by lazy { DriverCandidate() }
    val candidateDates: CandidateDates by lazy { CandidateDates() }
    val candidateAttrs: CandidateAttrs by lazy { CandidateAttrs() }
    /** Made for each request, so that the address set in the settings is used at once. */
    private val tmApiService: TMApiService get() = TMApiService.create()
    /**
     * Gson tree of the candidate as it stood when this object was first used. buildCandidate reads
     * only its key set, as the list of field names to filter. With Gson's default settings null
     * fields are left out, so only fields that were non-null at that moment appear as keys.
     */
    val jsonDriver: JsonObject? = Gson().toJsonTree(candidate).asJsonObject
    /**
     * Last copy parsed from a getCandidateInfo reply. fillCandidateInfo copies its values into
     * candidate.
     */
    var candidateFromTM: DriverCandidate? = null
    private const val CANDIDATE_FILE = "candidate.txt"
    /**
     * Codes passed to the candidate listener. CREATE_CANDIDATE_RESULT is also the success value
     * sent on afterCreateCandidateChannel.
     */
    const val CREATE_CANDIDATE_RESULT = 1
    const val GET_CANDIDATE_NEW_STATE = 2
    const val GET_CANDIDATE_REJECTED_STATE = 3
    const val GET_CANDIDATE_CONFIRM_STATE = 4
    const val GET_CANDIDATE_ERROR = 5

    var listener: ResultListener? = null
    /**
     * Set by getSettings and null until the first settings reply with status 200. Settings,
     * taxiSettings, getTaxiPhone and the photo upload chain read it.
     */
    var settings: SettingsResponse? = null
    var carColors: CarColors? = null
    /**
     * driverAttrs, carAttrs and taxiPhotoViews come from the settings relationships. The attribute
     * and photo-view replies later fill in their attrRecord by matching id.
     */
    var driverAttrs: ArrayList<Attribute>? = null
    var carAttrs: ArrayList<Attribute>? = null
    var taxiPhotoViews: ArrayList<Attribute>? = null
    /**
     * Index of the photo task whose upload is in flight. sendPhotoViews sets it, and its callback
     * reads it back to mark that task and to detect the last index.
     */
    private var sendingPhotoCount: Int = 0
    var attributes: ArrayList<Attribute>? = null
    // Result of candidate creation: 1 - success, 0 - server not responding, -1 - error
    val afterCreateCandidateChannel = BroadcastChannel<Int>(1)
    /**
     * Callbacks launch on this main-thread scope to call the channel's suspending send.
     */
    val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Notified once by referralCodeResult and then dropped, so each check needs
     * setReferralCodeHandler to be called again.
     */
    private var referralCodeHandler: Handler? = null
    private var candidateListener: ResultListener? = null
    /**
     * Screen that onFail and onEmptySettings close. getSettings stops its progress bar when the
     * candidate has no state yet.
     */
    internal var conditionOfAdmission: ConditionOfAdmissionAct? = null

    /**
     * Requests taxi settings. When the reply has status 200 and carries both taxiSettings and
     * candidateRequiredFields, it stores the settings, starts the attribute and photo-view
     * requests, copies the dispatcher phone, then reports a rejected or deleted candidate. A 200
     * reply lacking either part calls onEmptySettings, and any other status calls onFail.
     */
    private fun getSettings() {
        val call = tmApiService.getSettings()

        call.enqueue(object : Callback<Data<SettingsResponse>> {
            override fun onResponse(call: Call<Data<SettingsResponse>>, response: Response<Data<SettingsResponse>>?) {
                if (response != null && response.code() == 200) {
                    settings = response.body()!!.data as SettingsResponse
                    if (settings?.taxiSettings != null && settings?.taxiSettings?.candidateRequiredFields != null) {
                        if (settings?.relationships != null) {
                            // The non-null assertion throws when relationships has no photo-view
                            // data, so settings that carry relationships are expected to include a
                            // photo-view list.
                            taxiPhotoViews = settings?.relationships?.photoViews?.data!!
                            driverAttrs =
                                    settings?.relationships?.driverAttrs?.data
                            carAttrs =
                                    settings?.relationships?.carAttrs?.data

                            // Both requests run in parallel and write into the lists assigned just
                            // above, so those assignments must come first.
                            getAttributes()
                            if (taxiPhotoViews != null)
                                getPhotoViews()
                        }
                        // dispPhone must be non-null here. An empty value keeps the phone already
                        // stored on the candidate.
                        if (settings?.taxiSettings?.dispPhone!!.isNotEmpty())
                            candidate.taxiPhone = settings!!.taxiSettings!!.dispPhone
                        // A rejected or deleted candidate is saved and reported with
                        // GET_CANDIDATE_REJECTED_STATE. A candidate with an empty state only gets
                        // the progress bar stopped, and other states get no signal here.
                        if (candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true") {
                            saveCandidateInfo(candidate)
                            candidateListener?.onResult(GET_CANDIDATE_REJECTED_STATE, 0)
                        }
                        else if(candidate.state.isEmpty())
                            conditionOfAdmission?.stopProgressBar()
                    } else
                        onEmptySettings()
                } else
                    onFail()
            }

            override fun onFailure(call: Call<Data<SettingsResponse>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Stores the car color list. Any status other than 200, or a network failure, calls onFail.
     */
    private fun getColors() {
        tmApiService.colors.enqueue(object : Callback<CarColors> {
            override fun onResponse(call: Call<CarColors>, response: Response<CarColors>?) {
                if (response != null && response.code() == 200)
                    carColors = response.body()!!
                else onFail()
            }

            override fun onFailure(call: Call<CarColors>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }


    /**
     * Loads every attribute and merges their records into driverAttrs and carAttrs. A non-200
     * status is dropped without a message, while a network failure calls onFail.
     */
    internal fun getAttributes() {
        val call = tmApiService.attributes

        call.enqueue(object : Callback<Data<ArrayList<Attribute>>> {
            override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
                if (response != null && response.code() == 200) {
                    attributes = response.body()!!.data as ArrayList<Attribute>
                    if (attributes != null)
                        fillDriverAndCarAttributes()
                }
            }

            override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Scope matching is a substring test on the string form of scopes, so one attribute can land
     * in both lists. An attribute without attrRecord yields "null" and matches neither. Ids
     * missing from a list are skipped. Example: an attribute with id 7 whose scopes contain "car"
     * sets the attrRecord of the carAttrs entry with id 7. driverAttrs and carAttrs must be
     * non-null whenever a matching scope appears, or the assertions throw.
     */
    internal fun fillDriverAndCarAttributes() {
        for (attribute in attributes!!) {
            if (attribute.attrRecord?.scopes.toString().contains("driver")) {
                driverAttrs!!.firstOrNull { attribute.id == it.id }?.attrRecord = attribute.attrRecord
            }

            if (attribute.attrRecord?.scopes.toString().contains("car")) {
                for (carAttr in carAttrs!!) {
                    if (attribute.id == carAttr.id) {
                        carAttr.attrRecord = attribute.attrRecord
                        break
                    }
                }
            }
        }
    }

    /**
     * Copies each returned view's attrRecord onto the taxiPhotoViews entry with the same id. Views
     * that the settings did not list are ignored, and a non-200 status changes nothing.
     */
    internal fun getPhotoViews() {
        tmApiService.photoViews.enqueue(object : Callback<Data<ArrayList<Attribute>>> {
            override fun onResponse(call: Call<Data<ArrayList<Attribute>>>, response: Response<Data<ArrayList<Attribute>>>?) {
                if (response != null && response.code() == 200) {
                    val viewsFromTm = response.body()!!.data as ArrayList<Attribute>
                    for (viewFromTm in viewsFromTm) {
                        for (taxiView in taxiPhotoViews!!) {
                            if (taxiView.id == viewFromTm.id) {
                                taxiView.attrRecord = viewFromTm.attrRecord
                                break
                            }
                        }
                    }
                }
            }

            override fun onFailure(call: Call<Data<ArrayList<Attribute>>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Uploads at most one photo per call: the loop picks the first index whose task needs sending,
     * sends it and breaks. Each reply marks that task with setSending and calls this method again,
     * which rescans from index 0, so the uploads form a chain, not parallel requests. If no task
     * needs sending, no request is made and nothing goes on the channel.
     */
    fun sendPhotoViews() {
        val photoViews = CandidatePhotoViews()

        photoViews.relationships = PhotoView()
        photoViews.relationships!!.attributes = PhotoViewData()

        // Reset here and then set to each scanned index, so after the break it holds the index of
        // the task just sent.
        sendingPhotoCount = 0
        for (ind in 0 until candidateAttrs.photoViews!!.size) {
            sendingPhotoCount = ind
            if (!candidateAttrs.photoTasks!![ind].isNeedSend()) continue

            val photo = Photo()
            // The photo bytes come from PhotoStorage's candidatePhotos, and the view is the
            // candidateAttrs.photoViews entry at the same index.
            val photoData = PhotoStorage.getInstance().candidatePhotos
            // Base64.DEFAULT wraps long output with line breaks, and that text goes into the
            // request unchanged.
            val photoString = Base64.encodeToString(photoData, Base64.DEFAULT)
            photo.photo = photoString
            photoViews.attrPhoto = photo
            photoViews.relationships?.attributes!!.view = candidateAttrs.photoViews!![ind]
            val view = Data<CandidatePhotoViews>()
            view.data = photoViews

            tmApiService.sendPhotoViews(candidate.token, view).enqueue(object : Callback<Data<CandidatePhotoViews>> {
                override fun onResponse(call: Call<Data<CandidatePhotoViews>>, response: Response<Data<CandidatePhotoViews>>?) {
                    if (response != null) {
                        if (response.code() == 201) {
                            // The chain ends when the index just sent equals the last index of the
                            // settings' photo views. For example, with 4 views it ends after a 201
                            // for index 3. The photo lists are then cleared and success goes out
                            // on the channel.
                            if(sendingPhotoCount == settings!!.relationships!!.photoViews!!.data!!.size - 1)
                            {
                                for(v in candidateAttrs.photoTasks!!)
                                {
                                    v.isSending
                                }
                                // With these lists cleared, photoViewsSize reports 0 and a later
                                // createCandidate skips the photo step.
                                taxiPhotoViews = null
                                candidateAttrs.photoViews = null
                                candidateAttrs.photoTasks = null
                                PhotoStorage.getInstance().refreshCandidateTaskList(null)
                                scope.launch {
                                    afterCreateCandidateChannel.send(CREATE_CANDIDATE_RESULT)
                                }
                            } else {
                                // Marks the finished task and starts the next pass of the chain.
                                candidateAttrs.photoTasks!![sendingPhotoCount].setSending()
                                sendPhotoViews()
                            }
                        } else {
                            // Any other status stops the chain: the task is marked, the server's
                            // reason is shown and -1 goes out on the channel.
                            candidateAttrs.photoTasks!![sendingPhotoCount].setSending()

                            var reason: String? = Core.getString(R.string.s_reason_internal_error)
                            val err = response.errorBody()
                            if (err != null) {
                                // The error body is read as a JSON:API style object, and the first
                                // entry of "errors" gives the "detail" text. Without a body, or
                                // with one that is no such object, the generic internal-error
                                // string is shown.
                                try {
                                    val jsonObject = JSONObject(err.string())
                                    val errors = jsonObject.getJSONArray("errors")
                                    reason = (errors.get(0) as JSONObject).get("detail")?.toString()
                                } catch (e: JSONException) {
                                }
                            }
                            Core.showToast("Error: " + reason)
                            scope.launch {
                                afterCreateCandidateChannel.send(-1)
                            }
                        }
                    }
                }

                // A network failure reports -1 but still moves on to the next task, so the channel
                // can receive -1 before a final success.
                override fun onFailure(call: Call<Data<CandidatePhotoViews>>, t: Throwable) {
                    scope.launch {
                        afterCreateCandidateChannel.send(-1)
                    }
                    candidateAttrs.photoTasks!![sendingPhotoCount].setSending()
                    sendPhotoViews()
                }
            })
            break
        }
    }

    /**
     * Posts the built candidate. On 201 it takes the auth token, state and deletion flag from the
     * returned driver object and saves them. For a NEW candidate it notifies the listener and
     * starts the photo chain. Success goes on the channel here only when there are no photo views;
     * otherwise sendPhotoViews sends it after the last upload. A 201 with photo views but a state
     * other than NEW sends nothing on the channel.
     */
    fun createCandidate() {
        val data = Data<NewCandidate>()
        data.data = buildCandidate()
        tmApiService.createCandidate(data).enqueue(object : Callback<Data<NewCandidate>> {
            override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
                if (response != null) {
                    if (response.code() == 201) {
                        val newCandidate = response.body()!!.data
                        // Each get and asString is asserted, so a reply without auth_token, state
                        // or is_deleted throws here.
                        candidate.token = newCandidate!!.newDriver!!.get("auth_token")!!.asString
                        candidate.id = newCandidate.id
                        candidate.state = newCandidate.newDriver!!.get("state")!!.asString
                        candidate.isDeleted = newCandidate.newDriver!!.get("is_deleted")!!.asString
                        saveCandidateInfo(candidate)
                        val isPhotoViews = candidateAttrs.photoViews != null
                        if (candidate.state == CandidateState.NEW.state) {
                            candidateListener?.onResult(CREATE_CANDIDATE_RESULT, 0)
                            if (isPhotoViews) {
                                sendPhotoViews()
                            }
                        }
                        if (!isPhotoViews) {
                            scope.launch {
                                afterCreateCandidateChannel.send(CREATE_CANDIDATE_RESULT)
                            }
                        }
                    } else {
                        // Any status other than 201 gets the same errors/detail parsing as
                        // sendPhotoViews, a toast, and -1 on the channel.
                        var reason = Core.getString(R.string.s_reason_internal_error)
                        val err = response.errorBody()
                        if (err != null) {
                            try {
                                val jsonObject = JSONObject(err.string())
                                val errors = jsonObject.getJSONArray("errors")
                                reason = (errors.get(0) as JSONObject).get("detail").toString()
                            } catch (e: JSONException) {
                            }
                        }
                        Core.showToast("Error: " + reason)
                        scope.launch {
                            afterCreateCandidateChannel.send(-1)
                        }
                    }
                }
            }

            // A network failure sends 0, the value for a server that does not respond.
            override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
                scope.launch {
                    afterCreateCandidateChannel.send(0)
                }
                Core.showToast(R.string.server_is_not_responding)
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Builds the create request from the full JSON of candidate. It removes each key in jsonDriver
     * that the settings do not require, except id and referral_code. Keys absent from jsonDriver
     * are never removed. Example: with required fields a and b, and keys a, b and c in jsonDriver,
     * c is removed while a, b, referral_code and a non-zero id stay. An id of 0, meaning no
     * candidate has been created yet, is dropped as well.
     */
    private fun buildCandidate(): NewCandidate {
        val newCandidate = NewCandidate()
        val driverCandidateJson = Gson().toJsonTree(candidate).asJsonObject
        val candidateRequiredFields =
                Candidate.taxiSettings().candidateRequiredFields!!

        if (jsonDriver != null) {
            for (entry in jsonDriver.entrySet()) {
                val key = entry.key
                if (!candidateRequiredFields.contains(key)
                        && key != "id" && key != "referral_code") {
                    driverCandidateJson.asJsonObject.remove(key)
                }
            }
            if (candidate.id == 0)
                driverCandidateJson.asJsonObject.remove("id")
        }
        newCandidate.newDriver = driverCandidateJson
        newCandidate.attrs = candidateAttrs

        newCandidate.id = candidate.id
        return newCandidate
    }

    /**
     * Restores the saved candidate and returns its state. Saved data is copied only when it has a
     * token or the STOPPED state; otherwise the in-memory state is returned unchanged. Any
     * exception while loading or casting sets the ERROR state. In that case a candidate without a
     * password takes the stored password hash, unless the hash reads "0".
     */
    fun loadCandidateState(): String {
        try {
            val driverCandidate = Utils.loadFileBySerializable(CANDIDATE_FILE) as DriverCandidate

            if (driverCandidate.token.isNotEmpty() || driverCandidate.state == CandidateState.STOPPED.state) {
                candidate.token = driverCandidate.token
                candidate.id = driverCandidate.id
                candidate.state = driverCandidate.state
                candidate.driverId = driverCandidate.driverId
                candidate.password = driverCandidate.password
                candidate.taxiPhone = driverCandidate.taxiPhone
                candidate.isDeleted = driverCandidate.isDeleted
            }
        } catch (e: Exception) {
            if (candidate.password.isEmpty() && Preferences.getPasswordHash().toString() != "0")
                candidate.password = Preferences.getPasswordHash().toString()
            candidate.state = CandidateState.ERROR.state
        }

        return candidate.state
    }

    /**
     * Serializes the object to candidate.txt, the file that loadCandidateState reads back.
     */
    fun saveCandidateInfo(driverCandidate: DriverCandidate) {
        Utils.saveFileBySerializable(CANDIDATE_FILE, driverCandidate)
    }

    /**
     * Copies the server's fields onto the shared candidate; a null argument does nothing.
     * taxiPhone and isCorrectReferralCode are not copied and keep their values.
     */
    fun fillCandidateInfo(tmCandidate: DriverCandidate?) {
        tmCandidate?.also {
            candidate.token = tmCandidate.token
            candidate.id = tmCandidate.id
            candidate.state = tmCandidate.state
            candidate.city = tmCandidate.city
            candidate.fullName = tmCandidate.fullName
            candidate.birthdate = tmCandidate.birthdate
            candidate.gender = tmCandidate.gender
            candidate.passport = tmCandidate.passport
            candidate.driver_license = tmCandidate.driver_license
            candidate.driver_license_type = tmCandidate.driver_license_type
            candidate.driver_license_expire_date = tmCandidate.driver_license_expire_date
            candidate.address = tmCandidate.address
            candidate.phone = tmCandidate.phone
            candidate.carMark = tmCandidate.carMark
            candidate.carColor = tmCandidate.carColor
            candidate.carModel = tmCandidate.carModel
            candidate.gosNumber = tmCandidate.gosNumber
            candidate.productionYear = tmCandidate.productionYear
            candidate.rejectionReason = tmCandidate.rejectionReason
            candidate.driverId = tmCandidate.driverId
            candidate.password = tmCandidate.password
            candidate.isDeleted = tmCandidate.isDeleted
            candidate.referralCode = tmCandidate.referralCode


            // A deleted candidate that has no reason from the server gets the local "deleted"
            // message, so the rejection has text to show.
            if (candidate.rejectionReason.isEmpty() && candidate.isDeleted == "true") {
                candidate.rejectionReason = Core.getString(R.string.candidate_is_deleted)
            }
        }
    }

    /**
     * Updates the saved password only when the login equals the candidate's own driverId. An empty
     * login never matches.
     */
    fun reSavePassword(login: String, newPassword: Int) {
        if (login.isNotEmpty() && login == candidate.driverId) {
            candidate.password = newPassword.toString()
            saveCandidateInfo(candidate)
        }
    }

    /**
     * Fetches the candidate by token and id. On 200 it parses the returned driver JSON and copies
     * the attributes and fields into local state. It then branches: rejected or deleted reloads
     * settings, whose reply reports GET_CANDIDATE_REJECTED_STATE; NEW reports
     * GET_CANDIDATE_NEW_STATE; CONFIRMED with a driverId is saved and reported. Other states send
     * no signal.
     */
    fun getCandidateInfo() {
        tmApiService.getCandidate(candidate.token, candidate.id.toString()).enqueue(object : Callback<Data<NewCandidate>> {
            override fun onResponse(call: Call<Data<NewCandidate>>, response: Response<Data<NewCandidate>>?) {
                if (response != null) {
                    if (response.code() == 200) {
                        val gs = Gson()
                        val newCandidate = response.body()!!.data
                        // Gson yields null when newDriver is missing, and in that case nothing
                        // below is copied.
                        candidateFromTM = gs.fromJson(newCandidate?.newDriver?.toString(), DriverCandidate::class.java)

                        candidateFromTM?.also {
                            newCandidate?.attrs?.also {
                                candidateAttrs.driverAttrs = newCandidate.attrs?.driverAttrs

                                newCandidate.attrs?.driverAttrs?.also {
                                    if (newCandidate.attrs?.driverAttrs?.data != null && newCandidate.attrs?.driverAttrs?.data!!.isNotEmpty())
                                        // Selects the first driver attribute item when the data is
                                        // non-empty. reCreateCandidate uses -1 for no selection.
                                        candidateAttrs.selectedDriverItemId = 0
                                }
                                candidateAttrs.carAttrs = newCandidate.attrs?.carAttrs
                            }

                            // Replaces the parsed id with the outer resource id, or 0 when that is
                            // absent, before the copy.
                            it.id = newCandidate?.id ?: 0
                            fillCandidateInfo(it)
                        }

                        if (candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true") {
                            getSettingsFromServer()
                        } else if (candidate.state == CandidateState.NEW.state)
                            candidateListener?.onResult(GET_CANDIDATE_NEW_STATE, 0)
                        else if (candidate.state == CandidateState.CONFIRMED.state && candidate.driverId.isNotEmpty()) {
                            saveCandidateInfo(candidate)
                            candidateListener?.onResult(GET_CANDIDATE_CONFIRM_STATE, 0)
                        }
                    } else if (response.code() == 401 || response.code() == 404) {
                        Core.showToast(R.string.candidate_is_deleted)
                        reCreateCandidate()
                        candidateListener?.onResult(GET_CANDIDATE_ERROR, 0)
                    } else {
                        var reason = Core.getString(R.string.s_reason_internal_error)
                        val err = response.errorBody()
                        if (err != null) {
                            try {
                                val jsonObject = JSONObject(err.string())
                                val errors = jsonObject.getJSONArray("errors")
                                reason = (errors.get(0) as JSONObject).get("detail").toString()
                            } catch (e: JSONException) {
                            }
                        }
                        Core.showToast("Error: " + response.code() + " " + reason)
                    }
                }
            }

            override fun onFailure(call: Call<Data<NewCandidate>>, t: Throwable) {
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    /**
     * Checks a referral code. The handler is notified in every outcome, and isCorrectReferralCode
     * changes only when a 200 reply carries checkedCode.
     */
    fun checkReferralCode(code: String) {
        val call = tmApiService.checkReferralCode(code)

        call.enqueue(object : Callback<Data<AttributeReferralCode>> {
            override fun onResponse(call: Call<Data<AttributeReferralCode>>, response: Response<Data<AttributeReferralCode>>?) {
                if (response != null && response.code() == 200)
                    (response.body()!!.data as AttributeReferralCode).checkedCode?.also {
                        candidate.isCorrectReferralCode = it.isCorrect
                    }
                referralCodeResult()
            }

            override fun onFailure(call: Call<Data<AttributeReferralCode>>, t: Throwable) {
                referralCodeResult()
                onFail()
                Log.e("FailOnResponse", t.toString())
            }
        })
    }

    fun referralCodeResult() {
        referralCodeHandler?.also {
            it.sendEmptyMessage(0)
            referralCodeHandler = null
        }
    }

    fun setReferralCodeHandler(handler: Handler) {
        referralCodeHandler = handler
    }

    fun setCandidateListener(listener: ResultListener?) {
        candidateListener = listener
    }

    /**
     * Starts both requests at once, and their replies may arrive in either order.
     */
    fun getSettingsFromServer() {
        getColors()
        getSettings()
    }

    fun setConditionAct(act: ConditionOfAdmissionAct){
        conditionOfAdmission = act
    }

    /**
     * Nullable view of the taxi settings. taxiSettings below asserts non-null instead and throws
     * before the settings load.
     */
    fun Settings(): TaxiSettings? {
        return settings?.taxiSettings
    }

    fun taxiSettings(): TaxiSettings {
        return settings?.taxiSettings!!
    }

    /**
     * Returns 0 before the settings load and after the photo chain clears the list.
     */
    fun photoViewsSize(): Int {
        return taxiPhotoViews?.size ?: 0
    }

    /**
     * Prefers the phone saved on the candidate, then the dispatcher phone from settings, and
     * otherwise returns an empty string.
     */
    fun getTaxiPhone(): String {
        if(candidate.taxiPhone.isNotEmpty())
            return candidate.taxiPhone
        return if (settings?.taxiSettings == null) ""
        else
            settings!!.taxiSettings!!.dispPhone
    }

    fun isRejectedCandidate(): Boolean {
        return candidate.state == CandidateState.REJECTED.state || candidate.isDeleted == "true"
    }

    fun isConfirmedCandidate(): Boolean {
        return candidate.state == CandidateState.CONFIRMED.state
    }

    /**
     * A confirmed candidate keeps its state. Any other candidate becomes STOPPED and is saved, and
     * loadCandidateState accepts that state even without a token.
     */
    fun setStoppedWaitCandidateState() {
        if(candidate.state != CandidateState.CONFIRMED.state)
        {
            candidate.state = CandidateState.STOPPED.state
            saveCandidateInfo(candidate)
        }
    }

    fun isStoppedWaitCandidateState(): Boolean {
        return candidate.state == CandidateState.STOPPED.state
    }

    fun isErrorCandidateState(): Boolean {
        return candidate.state == CandidateState.ERROR.state
    }

    /**
     * Resets the shared candidate to a blank DriverCandidate's values, clears the attribute
     * selections and photo tasks, and saves the blank copy to the file.
     */
    fun reCreateCandidate() {
        val newCandidate = DriverCandidate()
        fillCandidateInfo(newCandidate)
        candidateAttrs.selectedDriverItemId = -1

        candidateAttrs.driverAttrs = null
        candidateAttrs.carAttrs = null
        candidateAttrs.photoTasks = null

        saveCandidateInfo(newCandidate)
    }

    /**
     * Both error paths show a toast and close the registered screen. Several parallel requests can
     * each trigger this.
     */
    fun onFail() {
        Core.showToast(R.string.connecting_failed)
        conditionOfAdmission?.finish()
    }

    fun onEmptySettings() {
        Core.showToast(R.string.empty_candidate_settings)
        conditionOfAdmission?.finish()
    }

    /**
     * Gson mapping of the settings resource: the JSON attributes object becomes taxiSettings, and
     * relationships becomes the attribute and photo-view lists.
     */
    class SettingsResponse {
        @SerializedName("type")
        var type: String = ""

        @SerializedName("attributes")
        var taxiSettings: TaxiSettings? = null

        @SerializedName("relationships")
        var relationships: TaxiAttrs? = null
    }
}
