package ru.zenrenix.www.ui.fragments

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class MenuViewPagerAdapter(fm: FragmentManager, var itemCount : Int) :
    FragmentPagerAdapter(fm) {
    // Return the Fragment associated with a specified position.
    override fun getItem(position: Int): Fragment {
        return when (position){
            0 -> MenuProfileFragment()
            // Any position above 1 also gets a MenuStateFragment.
            1 -> MenuStateFragment()
            else -> MenuStateFragment()
        }
    }

    /**
     * Every page is treated as changed, so after itemCount changes and notifyDataSetChanged the
     * pager rebuilds all pages.
     */
    override fun getItemPosition(`object`: Any): Int = POSITION_NONE

    // Return the number of pages the ViewPager can scroll through
    override fun getCount(): Int = itemCount

}
