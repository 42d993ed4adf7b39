/*
 * Builds ViewPager pages of parking buttons, each page a grid of rowCount rows by colCount columns
 * filled in order from Core's parking list. instantiateItem stacks TableRows in a
 * ConstraintLayout, chaining each row below the previous one through the row ids, and pads a
 * partial page with invisible buttons and empty rows so its rows match the heights of a full page.
 * Buttons it creates go into parkButtonsList for updateParkButtons, and destroyItem takes a page's
 * buttons back out. rowCounter, currentRow, prevCurrentRow and parkLayout are scratch state that
 * each instantiateItem call resets or reassigns, so addRow and addButton make sense only inside
 * it.
 */
package ru.zenrenix.www.ui.fragments

import android.content.Context
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter

import kotlin.math.ceil

import ru.zenrenix.www.Core
import ru.zenrenix.www.R
import ru.zenrenix.www.view.ParkButton

/**
 * Страницы с кнопками стоянок
 */
class ParkingAdapter(parentContext: Context?,
                     parkRowCount: Int,
                     parkColCount: Int,
                     clickListener: View.OnClickListener)
    : PagerAdapter() {

    private var context = parentContext
    private var colCount = parkColCount
    private var rowCount = parkRowCount
    /**
     * Id the next row gets, reset to 1 for each page; a row's id is what the next row's top
     * constraint points to.
     */
    private var rowCounter = 1
    private val onClickListener = clickListener
    private var inflater: LayoutInflater? = null
    private var parkLayout: ConstraintLayout? = null
    private var prevCurrentRow: TableRow? = null
    private var currentRow: TableRow? = null

    /**
     * The size passed here only sets the initial capacity, and the list starts empty.
     */
    var parkButtonsList: ArrayList<ParkButton>? = ArrayList<ParkButton>(Core.getParkingList().size)

    /** The number of parkings the pages were built for. */
    val parkingCount = Core.getParkingList().size

    override fun getCount(): Int {
        return if(Core.getParkingList() != null)
        {
            // With 10 parkings on a 3 by 3 grid, ceil(10 / 9) gives 2 pages.
            ceil(Core.getParkingList().size.toFloat() / (colCount * rowCount)
                .toFloat()).toInt()
        }
        else{
            0
        }
    }

    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        // The page object is the root view that instantiateItem returned.
        return view == `object` as ConstraintLayout
    }

    fun updateParkButtons(){
        val parkingItems = Core.getParkingList()!!

        for( item in parkingItems) {
            for (btn in parkButtonsList!!) {
                // Every button whose id matches is refreshed, and needUpdate is cleared only for
                // items that have a live button.
                if (btn.parkingItem.id == item.id) {
                    btn.updateParkingItem(item)
                    item.needUpdate = false
                }
            }
        }
    }

    private fun addRow(){
        currentRow = TableRow(context)
        // The layout params are built before rowCounter goes up, so the first row gets no top
        // constraint and each later row is attached under the previous one.
        parkLayout!!.addView(currentRow, getTableRowLayoutParams())
        prevCurrentRow = currentRow
        prevCurrentRow!!.id = rowCounter
        ++rowCounter
    }

    private fun getTableRowLayoutParams() : ConstraintLayout.LayoutParams {
        val layoutParam = ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,
            0)

        if (rowCounter > 1) {
            layoutParam.topToBottom = prevCurrentRow!!.id
        }

        // One or two rows each take a fixed 35% of the height, and more rows share it equally, for
        // example 4 rows get 25% each.
        val proc = if(rowCount <= 2){
            0.35f
        }
        else{
            1f/rowCount.toFloat()
        }

        layoutParam.matchConstraintPercentHeight = proc

        return layoutParam
    }

    private fun getButtonLayoutParams() : TableRow.LayoutParams {
        val layoutParam = TableRow.LayoutParams(
            TableRow.LayoutParams.FILL_PARENT,
            TableRow.LayoutParams.FILL_PARENT)

        layoutParam.weight = 1f
        // A 10dp margin on every side, converted to pixels for this display.
        val margin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            10f,
            context!!.resources.displayMetrics).toInt()

        layoutParam.leftMargin = margin
        layoutParam.rightMargin = margin
        layoutParam.bottomMargin = margin
        layoutParam.topMargin = margin
        return layoutParam
    }

    private fun addButton(btn : ParkButton, btnCount: Int){
        // In the padding loop btnCount stays fixed at a value that is neither zero nor a multiple
        // of colCount, so neither check passes and the button joins the current partial row.
        if (btnCount == 0 || btnCount % (rowCount * colCount) == 0){
            parkLayout = ConstraintLayout(context)
        }

        if ((btnCount == 0) || (btnCount % colCount == 0)){
            addRow()
        }

        currentRow?.addView(btn, getButtonLayoutParams())
    }

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        rowCounter = 1
        inflater =
            context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view: View = inflater!!.inflate(R.layout.activity_park_buttons, container, false)
        parkLayout = view.findViewById(R.id.parkLayout)
        val parkingItems = Core.getParkingList()

        var btnCount = 0
        val row = view.findViewById<TableRow>(R.id.parkButtonRow)

        val rowLayoutParams = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
            TableRow.LayoutParams.MATCH_PARENT)
        rowLayoutParams.weight = 10f
        parkLayout!!.removeAllViews()
        // Clearing the layout and re-adding the layout's own parkButtonRow keeps that row as the
        // first child, ahead of the generated rows.
        parkLayout!!.addView(row, rowLayoutParams)

        // Page p covers indices from rowCount*colCount*p up to the lower of
        // rowCount*colCount*(p+1) and the list size, so with 3 by 3 and 10 parkings page 1 holds
        // index 9 only.
        var indexTo = (rowCount * colCount * (position + 1))
        indexTo = indexTo.coerceAtMost(parkingItems.size)

        for (index in rowCount * colCount * position until indexTo) {
            // The third argument marks the button of the parking that is currently registered.
            val parkButton = ParkButton(context, parkingItems[index], parkingItems[index].id == Core.getCurrentParkingId())
            parkButton.setOnClickListener(onClickListener)

            parkButtonsList!!.add(parkButton)

            if ((btnCount == 0) || (btnCount % colCount == 0)){
                addRow()
            }

            currentRow?.addView(parkButton, getButtonLayoutParams())

            btnCount++
        }

        // Дополняем неполную страницу невидимыми кнопками и пустыми строками
        var rowsLeft = (rowCount - (btnCount % (rowCount * colCount)) / colCount)
        // Full pages get no padding. Example: 3 rows, 3 columns, 4 buttons gives rowsLeft = 3 - 1 = 2.
        // The second row is partial, so rowsLeft drops to 1 and 2 invisible buttons fill that row.
        if (btnCount % (rowCount * colCount) != 0){
            if (btnCount % colCount != 0){
                --rowsLeft
                val needAdd = (colCount - btnCount % colCount)
                for (i in 0 until needAdd){
                    val b = ParkButton(context)
                    // INVISIBLE still takes up space, unlike GONE, so the real buttons in the row
                    // keep the same width as on full pages.
                    b.visibility = View.INVISIBLE
                    addButton(b, btnCount)
                }
            }
            // With 3 rows, 3 columns and 6 buttons, rowsLeft stays 3 - 2 = 1, so one empty row is
            // added and no invisible buttons.
            for (i in 0 until rowsLeft) {
                addRow()
            }
        }

        // The page is attached to the container here and then returned as the object that
        // identifies it.
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        // The page's buttons leave the list that updateParkButtons refreshes.
        parkButtonsList!!.removeAll { b -> generateSequence(b.parent) { it.parent }.contains(`object`) }
        container.removeView(`object` as ConstraintLayout)
    }
}
