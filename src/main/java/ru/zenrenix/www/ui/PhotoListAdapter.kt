/*
 * Shows a list of PhotoTask items in a RecyclerView, one inflated row per task, and passes a
 * tapped row's task to the listener given to the constructor. The caller fills photoItemList.
 * onCreateViewHolder inflates an empty row, and onBindViewHolder hands the task at that position
 * to the holder. The holder writes the task's name, status text, status icon and sending progress
 * into the row's views.
 */
package ru.zenrenix.www.ui

import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView

import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Photo.PhotoTask

class PhotoListAdapter(private val photoItemClickListener: (PhotoTask) -> Unit)
    : RecyclerView.Adapter<PhotoListAdapter.PhotoTaskViewHolder>() {

    /**
     * Must be assigned before the RecyclerView asks for items, because getItemCount and
     * onBindViewHolder dereference it with !! and throw on null.
     */
    var photoItemList: ArrayList<PhotoTask>? = null

    override fun getItemCount(): Int = photoItemList!!.size

    override fun onBindViewHolder(holder: PhotoTaskViewHolder, position: Int) {
        val item: PhotoTask = photoItemList!![position]
        holder.bind(item, photoItemClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoTaskViewHolder {
        val inflater: LayoutInflater = LayoutInflater.from(parent.context)
        val view: View = inflater.inflate(R.layout.new_photo_list_item, parent, false)
        return PhotoTaskViewHolder(view)
    }

    class PhotoTaskViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {
        fun bind(task: PhotoTask, clickListener: (PhotoTask) -> Unit) {
            val textPhotoView: TextView = itemView.findViewById(R.id.textPhotoView)
            textPhotoView.text = task.name
            val textPhotoStatus: TextView = itemView.findViewById(R.id.textPhotoStatus)
            textPhotoStatus.text = task.statusText

            val imagePhotoEdit: AppCompatImageView = itemView.findViewById(R.id.imagePhotoEdit)
            imagePhotoEdit.setImageResource(task.statusIcon)

            val progressBar: ProgressBar = itemView.findViewById(R.id.progressBarSend)
            // INVISIBLE rather than GONE keeps the bar's space, so rows keep one height whether or
            // not a task is sending.
            progressBar.visibility = if (task.isSending) View.VISIBLE else View.INVISIBLE
            // The bar fills in proportion to received parts over total parts. For example, 3 of 12
            // parts shows a quarter-filled bar.
            progressBar.max = task.partsCountForView
            progressBar.progress = task.receivedPartsForView

            // The click listener is attached on a later message loop pass
            Handler().postDelayed({ itemView.setOnClickListener { clickListener(task) } }, 1)
        }
    }
}
