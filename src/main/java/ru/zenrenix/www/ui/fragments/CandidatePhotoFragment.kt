/*
 * Shows a candidate's required photo angles as a numbered list and tracks which of them have a
 * photo ready to send. The angle list comes from Candidate.taxiPhotoViews, and init turns it into
 * PhotoTask entries kept in the companion's shared tasks list and handed to PhotoStorage. The row
 * binder reads PhotoStorage's task list to colour each row, and tapping a row opens PhotoDialogAct
 * for that task. onResume rebinds the rows afterwards, confirmInput checks that every angle is
 * ready and flags the missing ones, and onPause copies the ready task ids into the candidate's
 * attributes through fillPhotoViews.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute
import ru.zenrenix.www.Storage.Candidate.Candidate
import ru.zenrenix.www.Storage.Photo.CameraAngle
import ru.zenrenix.www.Storage.Photo.CameraAngleList
import ru.zenrenix.www.Storage.Photo.PhotoExams
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.Storage.Photo.PhotoTask
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.ui.PhotoDialogAct
import ru.zenrenix.www.view.SimpleButton

class CandidatePhotoFragment : Fragment() {
    /**
     * Only assigned in init, and only when taxiPhotoViews is non-null.
     */
    lateinit var adapter: PhotoAdapter
    /**
     * After init this is the same list object as Candidate.taxiPhotoViews, handed to the adapter
     * as its rows.
     */
    var attributes: ArrayList<Attribute> = ArrayList()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_photoreport, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        init()
    }

    /**
     * Scans PhotoStorage's task list, not the companion's tasks, and returns the id of the first
     * task whose isNeedSend() is false. It returns -1 when every task is ready or the list is
     * empty, and -1 is the value getPositionById passes straight back.
     */
    fun getFirstBadTaskId(): Int {
        val inst = PhotoStorage.getInstance()
        for (task in inst.tasksList) {
            if (!task.isNeedSend()) {
                return task.id
            }
        }
        return -1
    }

    /**
     * Clears the warning so a reopened screen starts without warning labels.
     */
    fun init() {
        showWarning = false
        val taxiViewsList = Candidate.taxiPhotoViews
        // Existing tasks are reused only when their count still matches the angle list. An empty
        // list, no angles, or a mismatch such as 4 tasks against 5 angles starts a fresh list, so
        // rows and tasks stay in the same order.
        if (tasks.isEmpty() || taxiViewsList == null || tasks.size != taxiViewsList.size) {
            tasks = PhotoTaskList()
            if (taxiViewsList != null) {
                // Builds one CameraAngle per view, in list order, and the same angle objects back
                // both the plan tasks and the PhotoTask entries.
                var cameraAngles: CameraAngleList? = CameraAngleList(taxiViewsList.size)
                for (view in taxiViewsList){
                    val angle = CameraAngle(view.id, view.attrRecord!!.name)
                    cameraAngles!!.add(angle)
                    tasks.add(PhotoTask(angle, true, false))
                }

                val candidatePhotoExams = PhotoExams()
                candidatePhotoExams.maxPhotoSize = Candidate.taxiSettings().maxPhotoSize
                candidatePhotoExams.needPlan = true
                candidatePhotoExams.planTasks = cameraAngles

                // The exam settings go to the shared PhotoStorage, then the freshly built tasks
                // replace its candidate task list.
                PhotoStorage.getInstance().setData(candidatePhotoExams, true)
                PhotoStorage.getInstance().refreshCandidateTaskList(tasks)
            }
        }

        // A fresh adapter and layout manager are attached on each call, with rows in the same
        // order as tasks.
        if (Candidate.taxiPhotoViews != null) {
            adapter = PhotoAdapter()
            requireView().findViewById<RecyclerView>(R.id.recyclerPhotoView).layoutManager =
                LinearLayoutManager(Core.getMainActivity(), LinearLayoutManager.VERTICAL, false)
            attributes = Candidate.taxiPhotoViews!!
            adapter.list = attributes
            requireView().findViewById<RecyclerView>(R.id.recyclerPhotoView).adapter = adapter
            adapter.notifyDataSetChanged()
        }
    }

    /**
     * Counts entries in the companion's tasks, not the storage list, that are ready to send, and
     * gives 0 when tasks is empty.
     */
    private fun readyPhotosCount(): Int {
        var count = 0
        for (task in tasks){
            if (task.isNeedSend){
                count++
            }
        }
        return count
    }

    /**
     * Returns true only when the ready count equals Candidate.photoViewsSize(). Otherwise it turns
     * on showWarning and rebinds all rows so each not-ready row shows its textBadAngle label; for
     * example, 3 ready of 5 returns false with warnings on.
     */
    fun confirmInput(): Boolean {
        if (readyPhotosCount() != Candidate.photoViewsSize()) {
            showWarning = true
            adapter.notifyDataSetChanged()
        }
        return readyPhotosCount() == Candidate.photoViewsSize()
    }

    /**
     * Does nothing while tasks is empty, leaving the candidate's previous photo views in place.
     */
    fun fillPhotoViews() {
        if(tasks.size > 0){
            Candidate.candidateAttrs.setPhotoTasks(tasks)
            // The photo view list is replaced rather than appended to, so repeated pauses don't
            // duplicate entries.
            Candidate.candidateAttrs.setPhotoViews(ArrayList<Attribute>())
            for (task in tasks){
                if (task.isNeedSend){
                    val newAttribute = Attribute()
                    newAttribute.attrType = "photo_views"
                    newAttribute.id = task.id
                    // Adds one "photo_views" attribute per ready task, carrying the task id, and
                    // leaves not-ready tasks out.
                    Candidate.candidateAttrs.getPhotoViews()?.add(newAttribute)
                }
            }
        }
    }

    /**
     * Binds one row per Attribute in list, and each row's state comes from the PhotoStorage task
     * with the same id.
     */
    open class PhotoAdapter : RecyclerView.Adapter<PhotoAdapter.PhotoViewHolder>(){
        var list : ArrayList<Attribute> = ArrayList()

        // Returns the position of the item with the given id; if none matches, the last position
        fun getPositionById(id: Int): Int {
            var pos = -1
            if (id != -1) {
                for (attribute in list) {
                    if (attribute.id == id) {
                        return pos + 1
                    }
                    pos++
                }
                return pos
            }
            return pos
        }

        override fun getItemCount(): Int = list.size

        override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) = holder.bind(list[position], position)


        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
            val view =  LayoutInflater.from(parent.context).inflate(R.layout.photo_report_item, parent, false)
            return PhotoViewHolder(
                view
            )
        }

        class PhotoViewHolder constructor(itemView: View) : RecyclerView.ViewHolder(itemView){
            /**
             * The button shows the 1-based position, so position 0 reads "1".
             */
            fun bind(photoView : Attribute, position: Int){
                itemView.findViewById<SimpleButton>(R.id.btnPhotoView).text = (position + 1).toString()
                itemView.findViewById<AppCompatImageView>(R.id.imagePhotoEdit).setImageResource(R.drawable.ic_candidate_photo2)
                if (Candidate.taxiPhotoViews != null){
                    itemView.findViewById<TextView>(R.id.textPhotoView).text =  photoView.attrRecord!!.name
                    val storage = PhotoStorage.getInstance()
                    // Rows with no storage task of the same id get no colour or warning update.
                    for (task in storage.tasksList){
                        if (task.id == photoView.id){
                            val res : Int
                                // A ready task gets a blue round background, a white number and a
                                // hidden warning.
                                if (task.isNeedSend){
                                    res = R.drawable.sel_round_button_blue
                                    itemView.findViewById<SimpleButton>(R.id.btnPhotoView).setTextColor(ContextCompat.getColor(
                                        Core.getMainActivity(),
                                        R.color.white_background
                                    ))
                                    itemView.findViewById<TextView>(R.id.textBadAngle).visibility = View.GONE
                                } else{
                                    res = R.drawable.sel_rounding_button_white
                                    itemView.findViewById<SimpleButton>(R.id.btnPhotoView).setTextColor(ContextCompat.getColor(
                                        Core.getMainActivity(),
                                        R.color.gray
                                    ))
                                    // INVISIBLE rather than GONE keeps the row height the same
                                    // whether or not the warning is shown.
                                    if(showWarning){
                                        itemView.findViewById<TextView>(R.id.textBadAngle).visibility = View.VISIBLE
                                    } else{
                                        itemView.findViewById<TextView>(R.id.textBadAngle).visibility = View.INVISIBLE
                                    }

                                }

                                // On API 21+ the background drawable is loaded with the activity theme
                                if (Build.VERSION.SDK_INT>=21) {
                                    itemView.findViewById<SimpleButton>(R.id.btnPhotoView).background = Core.getMainActivity().resources.getDrawable(res, Core.getMainActivity().theme)
                                }else{
                                    itemView.findViewById<SimpleButton>(R.id.btnPhotoView).setBackgroundResource(res)
                                }

                            // The button is made non-clickable so the tap is handled by the row's
                            // listener below.
                            itemView.findViewById<SimpleButton>(R.id.btnPhotoView).isClickable = false
                        }
                    }
                }
                // Looks up the task by row position in the companion's tasks, relying on tasks and
                // list being built in the same order by init.
                itemView.setOnClickListener {
                    PhotoDialogAct.show(Core.getMainActivity(), tasks[position].id)
                }

            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Rebinds rows on return, for example after the photo dialog, so the colours follow the
        // current isNeedSend state.
        requireView().findViewById<RecyclerView>(R.id.recyclerPhotoView)?.adapter?.notifyDataSetChanged()
    }

    override fun onPause() {
        // Runs before super.onPause so the candidate's attributes hold the ready ids whenever the
        // fragment leaves the foreground.
        fillPhotoViews()
        super.onPause()
    }

    companion object {
        /**
         * Kept in the companion so both the fragment and the nested view holder can reach it, and
         * so it outlives one fragment instance, letting init reuse it.
         */
        var tasks = PhotoTaskList()
        /**
         * Read by every bound row, set by confirmInput and reset by init.
         */
        var showWarning = false
    }
}
