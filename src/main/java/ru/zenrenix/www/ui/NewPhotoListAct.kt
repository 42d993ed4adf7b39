/*
 * Lists pending photo tasks from PhotoStorage and keeps the list matched to storage while the
 * screen is in the foreground. onCreate takes the current task list and wires PhotoListAdapter to
 * onClickItem; when the list is empty it shows a toast and finishes. onResume registers the
 * activity as both update listeners of PhotoStorage, and onPause removes them, so callbacks arrive
 * only between those two calls. update reloads the whole list. updateRow refreshes a single row
 * when the task count is unchanged. Both post their work with runOnUiThread so that views are
 * touched only on the main thread.
 */
package ru.zenrenix.www.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import kotlinx.android.synthetic.main.activity_new_photo_list.*
import ru.zenrenix.www.Core
import ru.zenrenix.www.Preferences
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Photo.PhotoStorage
import ru.zenrenix.www.Storage.Photo.PhotoTask
import ru.zenrenix.www.Storage.Photo.PhotoTaskList
import ru.zenrenix.www.interfaces.UpdateListener
import ru.zenrenix.www.interfaces.UpdateRowListener

class NewPhotoListAct : AppCompatActivity(), View.OnClickListener, UpdateListener, UpdateRowListener {
    private var tasks = PhotoTaskList()
    lateinit var photoAdapter: PhotoListAdapter
    /**
     * Task count at the last full refresh; updateRow compares against it to choose between
     * redrawing everything and redrawing one row.
     */
    private var lastTasksSize = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Preferences.getTheme())
        delegate.localNightMode = Preferences.getThemeMode()
        supportActionBar!!.setDisplayShowTitleEnabled(false)
        supportActionBar!!.hide()
        setContentView(R.layout.activity_new_photo_list)
        tasks = PhotoStorage.getInstance().getTasksList()
        if (tasks.isEmpty()) {
            Core.showToast(getString(R.string.s_no_need_pass))
            finish()
        }
        lastTasksSize = tasks.size
        photoAdapter = PhotoListAdapter() { item: PhotoTask -> onClickItem(item) }
        photoAdapter.photoItemList = tasks
        recyclerViewPhotoItems.layoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        recyclerViewPhotoItems.adapter = photoAdapter
        (recyclerViewPhotoItems.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        imageViewBack.setOnClickListener(this)
    }

    override fun onResume() {
        super.onResume()
        // The same object serves as both the full-list listener and the single-row listener.
        PhotoStorage.getInstance().setListener(this, this)
    }

    override fun onPause() {
        super.onPause()
        // Clearing the listeners here stops storage callbacks from reaching a paused activity.
        PhotoStorage.getInstance().setListener(null, null)
    }

    override fun update() {
        runOnUiThread {
            tasks = PhotoStorage.getInstance().getTasksList()
            photoAdapter.photoItemList = tasks
            recyclerViewPhotoItems.adapter = photoAdapter
            photoAdapter.notifyDataSetChanged()
            // Leaves the screen once every task is gone.
            if (tasks.size == 0) {
                finish()
            }
        }
    }

    override fun updateRow(`object`: Any?) {
        // The cast runs on the caller's thread before posting, so an argument that is not a
        // PhotoTask throws there.
        val task = `object` as PhotoTask?
        runOnUiThread {
            if (task != null) {
                tasks = PhotoStorage.getInstance().getTasksList()
                photoAdapter.photoItemList = tasks
                // Example: lastTasksSize is 3 and storage now holds 2 tasks, so the whole list is
                // redrawn and lastTasksSize becomes 2. An empty list falls through to the row
                // branch, which matches nothing.
                if (tasks.size != lastTasksSize && tasks.size > 0) {
                    lastTasksSize = tasks.size
                    photoAdapter.notifyDataSetChanged()
                } else if (task.getId() > 0 && tasks.contains(task)) {
                    // only the first row with the same id is refreshed
                    for ((idx, item) in tasks.withIndex()) {
                        if (item.id == task.getId()) {
                            photoAdapter.notifyItemChanged(idx)
                            lastTasksSize = tasks.size
                            // Returning at the first match means lastTasksSize is untouched when
                            // no row's id matches.
                            return@runOnUiThread
                        }
                    }
                }
            }
        }
    }

    fun onClickItem(task: PhotoTask) {
        // Tasks that are being sent ignore taps; any other task opens PhotoDialogAct with its id.
        if (!task.isSending) {
            PhotoDialogAct.show(this, task.id)
        }
    }

    override fun onClick(v: View) {
        if (v.id == ru.taxi.id9902.R.id.imageViewBack) {
            finish()
        }
    }

    companion object {
        @JvmStatic
        fun show(context: Context): Boolean {
            return try {
                context.startActivity(Intent(context, NewPhotoListAct::class.java))
                true
            } catch (ignored: ActivityNotFoundException) {
                false
            }
        }
    }
}
