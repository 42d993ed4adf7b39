/*
 * Lays out `Attribute` items as toggle buttons in a grid held inside a single `TableRow`. There
 * are two columns when the display rotation is 0 or 180 and three otherwise. `setList` stores the
 * items and rebuilds the grid, building the container through `create` when none exists. It then
 * adds the rows, topping up the last row with invisible fillers so every button has the same
 * width. Clicking a button toggles its attribute in `selectedAttrList` and swaps its background.
 * The selection survives `setList` rebuilds, and only `clear` resets it.
 */
package ru.zenrenix.www.view

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Surface
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TableRow
import java.util.ArrayList
import ru.zenrenix.www.R
import ru.zenrenix.www.Storage.Candidate.Attribute

class CandidateAttributesList : TableRow {
    /**
     * `setList` does not empty this list, so a rebuilt grid still highlights attributes chosen
     * earlier.
     */
    lateinit var selectedAttrList: ArrayList<Attribute>
    private var items: ArrayList<Attribute>? = null
    private var linearLayout: LinearLayout? = null

    private var currentRow: TableRow? = null
    /**
     * Recomputed only when `create` runs, so a rotation has no effect until the container is
     * rebuilt.
     */
    private var colCount = 2
    /**
     * Counts the buttons added since `startAdding`, fillers included, and decides where rows
     * break.
     */
    private var btnCount = 0

    /**
     * A new params object is built on every read because each child view needs its own instance.
     */
    private val tableRowLayoutParams: TableRow.LayoutParams
        get() {
            val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
            layoutParams.weight = 1.0f
            return layoutParams
        }

    private val buttonLayoutParams: TableRow.LayoutParams
        get() {
            val resources = context.resources

            val layoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
            layoutParams.weight = 1.0f
            // An 8dp margin on every side; at a display density of 2.0 this becomes 16 px.
            val paddingInPxs = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8f, resources.displayMetrics).toInt()
            layoutParams.setMargins(paddingInPxs, paddingInPxs, paddingInPxs, paddingInPxs)
            return layoutParams
        }

    constructor(context: Context) : super(context) {
        selectedAttrList = ArrayList()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        selectedAttrList = ArrayList()
    }

    fun setList(attrArr: ArrayList<Attribute>) {
        items = attrArr
        update()
    }

    fun clear() {
        items = null
        selectedAttrList.clear()
        removeAllViews()
        linearLayout = null
    }

    fun create() {
        // The column count must be set before any button is added.
        setDisplayParams()
        removeAllViews()
        linearLayout = LinearLayout(context)
        linearLayout!!.orientation = LinearLayout.VERTICAL
        // The whole grid lives in one vertical `LinearLayout`, which is the only child of this
        // row.
        addView(linearLayout!!, TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT))
    }


    private fun setDisplayParams() {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        val rotation = display?.rotation ?: 0
        // For example, `ROTATION_90` or `ROTATION_270` gives 3 columns.
        colCount = if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) 2 else 3
    }

    private fun update() {
        // Nothing is built until items are set, and after `clear` the container is rebuilt lazily
        // here.
        if (items == null) return

        if (linearLayout == null) {
            create()
        }

        startAdding()

        for (attr in items!!) {
            val button = createButton(attr)
            // Each button copies this view's enabled state at build time.
            button.isEnabled = isEnabled
            addButton(button)
        }

        finishAdding()
    }

    private fun startAdding() {
        val tr = TableRow(context)
        val tp = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT)
        tp.weight = 1.0f
        linearLayout!!.removeAllViews()
        // An empty weighted row goes first, and resetting `currentRow` makes the first button open
        // a new row below it.
        linearLayout!!.addView(tr, tp)
        currentRow = null
        btnCount = 0
    }

    private fun finishAdding() {
        // Example: 5 buttons in 2 columns leave a remainder of 1, so one invisible filler is added
        // and the last button keeps half the width instead of stretching across the row.
        val remainder = btnCount % colCount

        if (remainder == 0 || btnCount % colCount == 0) {
            return
        }
        for (i in 0 until colCount - btnCount % colCount) {
            val sb = createButton(null)
            sb.visibility = View.INVISIBLE
            addButton(sb)
        }
    }

    private fun addButton(btn: SimpleButton) {
        // With 3 columns, buttons 0, 3 and 6 each start a new row.
        if (btnCount == 0 || btnCount % colCount == 0) {
            addRow()
        }

        currentRow!!.addView(btn, buttonLayoutParams)
        btnCount++
    }


    private fun addRow() {
        currentRow = TableRow(context)
        linearLayout!!.addView(currentRow, tableRowLayoutParams)
    }

    private fun createButton(attr: Attribute?): SimpleButton {
        val btn = SimpleButton(context, null, R.attr.shape_button)
        // Fillers pass null, so they get no tag or text, and `contains(null)` keeps them on the
        // gray background.
        if (attr != null) {
            btn.tag = attr
            btn.text = attr.attrRecord?.name ?: ""
        }
        btn.ellipsize = TextUtils.TruncateAt.END
        btn.setPadding(15, 15, 15, 15)
        btn.setLines(2)

        var bg = R.drawable.sel_rounding_button_trans_gray
        if (selectedAttrList.contains(attr)) {
            bg = R.drawable.sel_rounding_button_blue
        }

        // The theme-aware `getDrawable` overload exists from Lollipop; older versions set the
        // resource id directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            btn.background = context.resources.getDrawable(bg, context.theme)
        } else {
            @Suppress("DEPRECATION")
            btn.setBackgroundResource(bg)
        }
        btn.setOnClickListener { v -> addToList(v) }

        return btn
    }

    private fun addToList(v: View) {
        // Only attribute buttons reach this point, because invisible fillers receive no clicks.
        val tag = v.tag as Attribute

        var bg = R.drawable.sel_rounding_button_trans_gray
        // A second tap removes the attribute and restores the gray background.
        if (selectedAttrList.contains(tag)) {
            selectedAttrList.remove(tag)
        } else {
            selectedAttrList.add(tag)
            bg = R.drawable.sel_rounding_button_blue
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            v.background = context.resources.getDrawable(bg, context.theme)
        } else {
            @Suppress("DEPRECATION")
            v.setBackgroundResource(bg)
        }
    }
}
