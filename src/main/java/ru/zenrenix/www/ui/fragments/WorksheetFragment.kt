/*
 * Shows the driver, car and photo sections of a candidate worksheet inside CandidateInfoAct and
 * colours each section's button to say whether that part is complete. A section counts as
 * complete, with a blue background and white text, when the host activity reports both its fields
 * and its attributes filled; photos count as complete when the ready-photo count equals the number
 * of photo views. Otherwise the button gets a white background and gray text. init runs from
 * onViewCreated because every step reads the fragment's view. Taps are handled by the surrounding
 * cards, and each card's listener receives the activity.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.ui.CandidateInfoAct
import ru.zenrenix.www.view.SimpleButton

class  WorksheetFragment: Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_worksheet, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Does nothing when the fragment has no activity; the cast below throws if the host is any
     * activity other than CandidateInfoAct.
     */
    fun init() {

        activity?.let { activity ->
            val act: CandidateInfoAct =
                activity as CandidateInfoAct
            //--------------------------- Драйвер ---------------------------
            val imgButtDriver: CardView =
                view!!.findViewById(R.id.cardViewDriver)
            // The card, not the button, carries the click listener, and the listener is given the
            // activity so it can act on the candidate data.
            imgButtDriver.setOnClickListener(DriverClickListener(act))
            val driverBtn: SimpleButton = view!!.findViewById(R.id.btnDriver)
            // The button is made non-clickable so that it does not consume the tap and the card's
            // listener handles it instead.
            driverBtn.isClickable = false
            val drDraw: Int
            val isDriverFields: Boolean = act.fieldsAreFilled(
                act.TAG_DRIVER_INFO
            )
            // Both checks must pass; attrsAreFilled is only called when fieldsAreFilled is true,
            // because && short-circuits.
            if (isDriverFields && act.attrsAreFilled(act.TAG_DRIVER_INFO)) {
                val textColPrim: Int = ContextCompat
                    .getColor(activity, R.color.white_background)
                view!!.findViewById<SimpleButton>(R.id.btnDriver).setTextColor(textColPrim)
                drDraw = R.drawable.sel_round_button_blue
            } else {
                val textColSec: Int = ContextCompat
                    .getColor(activity, R.color.gray)
                view!!.findViewById<SimpleButton>(R.id.btnDriver).setTextColor(textColSec)
                drDraw = R.drawable.sel_rounding_button_white
            }
            // From API 21 the drawable is resolved against the activity theme; older versions set
            // it by resource id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view!!.findViewById<SimpleButton>(R.id.btnDriver).background = activity.resources
                    .getDrawable(drDraw, activity.theme)
            } else {
                view!!.findViewById<SimpleButton>(R.id.btnDriver).setBackgroundResource(drDraw)
            }
            //--------------------------- Авто ---------------------------
            val isCarFields: Boolean = act.fieldsAreFilled(
                act.TAG_CAR_INFO
            )
            val carDraw: Int
            if (isCarFields && act.attrsAreFilled(act.TAG_CAR_INFO)) {
                val textColPrim = ContextCompat.getColor(activity, R.color.white_background)
                view!!.findViewById<SimpleButton>(R.id.btnCar).setTextColor(textColPrim)
                carDraw = R.drawable.sel_round_button_blue
            } else {
                val textColSec = ContextCompat.getColor(activity, R.color.gray)
                view!!.findViewById<SimpleButton>(R.id.btnCar).setTextColor(textColSec)
                carDraw = R.drawable.sel_rounding_button_white
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view!!.findViewById<SimpleButton>(R.id.btnCar).background = activity.resources
                    .getDrawable(carDraw, activity.theme)
            } else {
                view!!.findViewById<SimpleButton>(R.id.btnCar).setBackgroundResource(carDraw)
            }
            //--------------------------- Фото ---------------------------
            val photoTasks: PhotoTaskList? =
                Candidate.candidateAttrs.photoTasks
            // When there are no photo tasks, the photo button keeps the styling from its layout.
            if (photoTasks != null) {
                // For example, 3 ready photos with 3 photo views gives the blue style, while 2 of
                // 3 gives the white one; 0 of 0 also counts as ready, but the card is hidden below
                // in that case.
                val allPhotosReady: Boolean = photoTasks.readyPhotoCount == Candidate.photoViewsSize()
                val photoDraw: Int
                if (allPhotosReady) {
                    val textColPrim =
                        ContextCompat.getColor(activity, R.color.white_background)
                    view!!.findViewById<SimpleButton>(R.id.btnPhoto).setTextColor(textColPrim)
                    photoDraw = R.drawable.sel_round_button_blue
                } else {
                    val textColSec =
                        ContextCompat.getColor(activity, R.color.gray)
                    view!!.findViewById<SimpleButton>(R.id.btnPhoto).setTextColor(textColSec)
                    photoDraw = R.drawable.sel_rounding_button_white
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    view!!.findViewById<SimpleButton>(R.id.btnPhoto).background = activity.resources
                        .getDrawable(photoDraw, activity.theme)
                } else {
                    view!!.findViewById<SimpleButton>(R.id.btnPhoto)
                        .setBackgroundResource(photoDraw)
                }
            }
            val imgButtCar: CardView =
                view!!.findViewById(R.id.cardViewCar)
            imgButtCar.setOnClickListener(CarClickListener(act))
            val carBtn: SimpleButton = view!!.findViewById(R.id.btnCar)
            carBtn.isClickable = false
            //--------------------------- Фото ---------------------------
            val photoVis: Int = if (Candidate.photoViewsSize() > 0) View.VISIBLE else View.GONE
            view!!.findViewById<CardView>(R.id.cardViewPhoto).visibility = photoVis
            view!!.findViewById<AppCompatImageView>(R.id.imagePhotoEdit).visibility = photoVis
            val photoBtn: SimpleButton = view!!.findViewById(R.id.btnPhoto)
            photoBtn.isClickable = false
            val imgButtPhoto: CardView =
                view!!.findViewById(R.id.cardViewPhoto)
            imgButtPhoto.setOnClickListener(PhotoClickListener(act))
        }


    }
}
