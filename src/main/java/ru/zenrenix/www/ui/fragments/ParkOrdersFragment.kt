/*
 * Shows a two-tab pager of orders and crews for the parking in selectedParkingId, plus one button
 * that registers on that parking or leaves it. onViewCreated builds the tabs and
 * ParkingPagerAdapter, keeps tabs and pages in step in both directions, then calls update and
 * subscribes to the network's registration subject. A click disables the button and sends a
 * register request, and the button comes back enabled the next time update runs, for example when
 * the subject emits a new id. Both ids live in the companion object, so every instance shares them
 * and they outlive any one view.
 */
package ru.zenrenix.www.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

import ru.zenrenix.www.Core
import ru.zenrenix.www.Network.Network
import ru.zenrenix.www.R
import ru.zenrenix.www.ServerSettings

class ParkOrdersFragment : CommonFragment() {

    companion object {
        /**
         * Starts at -1, and update treats any id of zero or below as not registered, so the button
         * then offers registration.
         */
        var selectedParkingId = -1
        /**
         * Set from each id the registration subject emits.
         */
        var currentParkingId = -1
    }

    var pagerAdapter: ParkingPagerAdapter? = null
    var viewPager: ViewPager? = null
    var manager: FragmentManager? = null
    var regParkingButton: AppCompatButton? = null

    /**
     * Subscribed while the view exists (onViewCreated to onDestroyView). Each emitted id becomes
     * currentParkingId and refreshes the button. Errors are dropped.
     */
    var parkingObserver: Disposable? = null

    /**
     * observeOn moves each emission to the main thread, which update needs because it changes
     * views.
     */
    private fun subscribeParking(): Disposable = Network.getInstance().regParkingSubject
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(
            Consumer {
                currentParkingId = it
                update()
            },
            Consumer<Throwable> { }
        )

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        return inflater.inflate(R.layout.fragment_orders_crews, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        activity?.run {

            viewPager = view.findViewById(R.id.parkOrdersViewPager)

            manager = supportFragmentManager

            val tabLayout = view.findViewById<TabLayout>(R.id.parkingTabLayout)
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.btn_orders)))
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.s_crews_from_park)))
            val tabCount = tabLayout.tabCount

            // The adapter takes selectedParkingId once, here, so a later change to it reaches the
            // orders page only when a new adapter is built.
            pagerAdapter = ParkingPagerAdapter(childFragmentManager, tabCount, selectedParkingId)

            viewPager!!.adapter = pagerAdapter

            // Страница меняется
            viewPager!!.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))

            // Переключить вкладку
            tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener{
                // Paired with the page-change listener above, so a swipe moves the tab and a tab
                // tap moves the page.
                override fun onTabSelected(tab: TabLayout.Tab) {
                    viewPager!!.currentItem = tab.position
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}

                override fun onTabReselected(tab: TabLayout.Tab) {}
            })

            regParkingButton = view.findViewById(R.id.regParkingButton)
            regParkingButton!!.setOnClickListener {
                // Stays disabled until update re-enables it, so repeated taps can't send more
                // requests while one is pending.
                regParkingButton!!.isEnabled = false
                // Selected 5 with current 5 sends -1 to leave the parking, while selected 7 with
                // current 5 sends 7 to register there.
                if (selectedParkingId == Core.getCurrentParkingId()){
                    Network.getInstance().sendParkingRegister(-1)
                }else{
                    Network.getInstance().sendParkingRegister(selectedParkingId)
                }

            }

            // Runs before the subscription so the button shows the stored state at once, without
            // waiting for an emission.
            this@ParkOrdersFragment.update()
            parkingObserver = subscribeParking()
        } ?: return
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops emissions from reaching update, which would otherwise touch regParkingButton after
        // its view is gone.
        parkingObserver?.dispose()
    }

    public override fun update() {
        regParkingButton!!.isEnabled = true

        // Offers leaving only when the selected id is positive and equals the current one, so
        // selected 0 with current 0 still shows the registration text.
        regParkingButton!!.text = when (selectedParkingId == Core.getCurrentParkingId() && selectedParkingId > 0) {
            true -> Core.getString(R.string.btn_leavefrompark)
            false -> Core.getString(R.string.btn_reg)
        }

        var parkingName = Core.getString(R.string.park)
        // The first parking with a matching id supplies the name, and if none matches the generic
        // park string stays.
        for (item in Core.getParkingList()) {
            if (item.id == selectedParkingId) {
                parkingName = item.name
                break
            }
        }
        // Puts the name on a second line in parentheses under the action text.
        regParkingButton!!.text =
            "${regParkingButton!!.text}\n($parkingName)"

        // The text and the enabled state are still set when the server setting hides the button.
        regParkingButton!!.visibility =
            if (!ServerSettings.isUseRegisterPark()) View.GONE else View.VISIBLE
    }
}
