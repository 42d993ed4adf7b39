/*
 * Supplies the fragments for the orders and crews tabs: position 0 is an OrderListFragment given
 * parkId, any other position a CrewsListFragment, and the page count is itemCount.
 */
package ru.zenrenix.www.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.PagerAdapter

import ru.zenrenix.www.ui.CrewsListFragment

/**
 * Список заказов и экипажей во вкладках
 */
class ParkingPagerAdapter(fm: FragmentManager, var itemCount: Int, val parkId: Int)
    : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> OrderListFragment().apply {
                this.setParkId(parkId)
            }
            else -> CrewsListFragment()
        }
    }
    override fun getCount(): Int {
        return itemCount
    }

    /**
     * POSITION_NONE marks every page as changed whenever notifyDataSetChanged is called, so the
     * ViewPager destroys and recreates them.
     */
    override fun getItemPosition(`object`: Any): Int {
        return PagerAdapter.POSITION_NONE
    }
}
