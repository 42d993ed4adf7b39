/*
 * Runs the home screen, where a navigation panel switches one child container between a park list,
 * the free and prior order lists, or a one-button message fragment. The one-button fragment is
 * used for a driver block, failed auth, a pending photo exam or no shift. onViewCreated builds the
 * child fragments and wires the panel, then fills the container only on a fresh start. After that,
 * onResume and the listener registered with Core run updateUI, which decides each time between the
 * order views and the one-button state. The panel selection goes into the saved state and is
 * restored in onActivityCreated, while prevItemIdAlarm and prevItemIdMap hold the item to reselect
 * after the alarm or map hands control back.
 */
package ru.zenrenix.www.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.NavigatorManager;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.Storage.Photo.PhotoStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.IOnClickListener;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.ui.NewPhotoListAct;
import ru.zenrenix.www.ui.Preferences.PreferencesAct;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;
import ru.zenrenix.www.view.AnimLongClickView;
import ru.zenrenix.www.view.HomeNavigationPanel;

public class HomeFragment extends CommonFragment {
	/**
	 * Zero means nothing to restore; onResume reselects any non-zero value and then resets both
	 * fields to zero.
	 */
	private int prevItemIdAlarm = 0;
	private int prevItemIdMap = 0;
	private static final String TAG_PARK = "FRAGMENT_PARK";
	private static final String TAG_ORDER_LIST_PRIOR = "FRAGMENT_ORDER_LIST_PRIOR";
	private static final String TAG_ORDER_LIST_FREE = "FRAGMENT_ORDER_LIST_FREE";
	private static final String TAG_BLOCK = "TAG_BLOCK";
	private static final String TAG_WRONG_AUTH = "TAG_WRONG_AUTH";
	private static final String TAG_START_SHIFT = "TAG_START_SHIFT";
	private static final String TAG_NO_SHIFT = "TAG_NO_SHIFT";
	private static final String TAG_PHOTO_EXAM = "TAG_PHOTO_EXAM";
	public final static String TAG_HOME = "FRAGMENT_HOME";
	/**
	 * Negative sentinels used as park ids so that orders() can send them to the local lists
	 * instead of a real park, e.g. orders(-1) shows the free list.
	 */
	private final static int free_code = -1;
	private final static int prior_code = -2;

	HomeNavigationPanel homeNavPanel;

	ParkFragment parkFragment;
	OrderListFragment orderListFragmentFree;
	OrderListFragment orderListFragmentPrior;

	OneButtonFragment oneButtonFragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (getActivity() == null) {
			Logger.error("Not found Main Activity: HomeFragment");
			return;
		}
		// New child instances are made on every view creation, but park(), freeOrders() and
		// prior() only place one when no fragment with its tag exists, so restored children are
		// kept.
		parkFragment = new ParkFragment();
		orderListFragmentFree = new OrderListFragment();
		orderListFragmentPrior = new OrderListFragment();
		orderListFragmentFree.setParkId(free_code);
		orderListFragmentPrior.setParkId(prior_code);
		homeNavPanel = view.findViewById(R.id.nav_panel);
		homeNavPanel.subject();
		homeNavPanel.setOnClickListener(new HomeNavigationPanel.OnPanelClickListener() {
			@Override
			public void onClickPark() {
				if (ServerSettings.isDontShowParks()) {
					// Remember the item shown before the map so onCancel can restore it. This is
					// skipped when PARK is already selected, so the map's own item is never
					// stored.
					if (homeNavPanel.getSelectedItem() != HomeNavigationPanel.PARK)
						prevItemIdMap = homeNavPanel.getSelectedItem();
					NavigatorManager.setOnMapListener(new NavigatorManager.OnMapListener() {
						@Override
						public void onCancel() {
							homeNavPanel.updateSelectedItem(prevItemIdMap);
						}
					});
					NavigatorManager.startNavigator(getActivity(), null, false, Enums.OrderState.None);
				} else
					park();

				// PARK is selected in both branches, whether the map or the park list opens.
				homeNavPanel.updateSelectedItem(HomeNavigationPanel.PARK);
			}

			@Override
			public void onClickFree() {
				freeOrders();
				homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
			}

			@Override
			public void onClickPrior() {
				prior();
				homeNavPanel.updateSelectedItem(HomeNavigationPanel.PRIOR);
			}

			@Override
			public void onClickAlarm(boolean isLong) {
				// The previous item is stored even on a long press, which does not select ALARM.
				if (homeNavPanel.getSelectedItem() != HomeNavigationPanel.ALARM)
					prevItemIdAlarm = homeNavPanel.getSelectedItem();
				Core.alarm();
				if (!isLong)
					homeNavPanel.updateSelectedItem(HomeNavigationPanel.ALARM);
			}
		});

		// The container's content and the saved state together decide whether this is a fresh
		// start; only then is a first screen chosen.
		CommonFragment currFragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
		if (savedInstanceState == null && currFragment == null) {
			FragmentTransaction transaction = myFragmentManager.beginTransaction();
			// On shift and available, the park list is shown, or the free list when parks are
			// hidden; otherwise the one-button state is used.
			if (ShiftManager.getOnShift() && Core.driverIsAvailable()) {
				if (ServerSettings.isDontShowParks()) {
					freeOrders();
					homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
				} else {
					park();
					homeNavPanel.updateSelectedItem(HomeNavigationPanel.PARK);
				}
			} else {
				String tag = prepareOneButtonAndGetTag();
				// An empty tag means no one-button state applies, so the container stays empty.
				if (!tag.equals(""))
					transaction.add(R.id.fragment_home_container, oneButtonFragment, tag);
			}
			// This transaction only carries the one-button fragment; the order branches place
			// their fragments through replaceFragment instead.
			transaction.commit();

			// The message's click opens preferences only while the fragment still has a context,
			// so a late click after detaching does nothing.
			if (Preferences.isEmptyNetworkPreference())
				Core.showMessage(Core.getString(R.string.fill_data_for_connection), 10, new IOnClickListener() {
					@Override
					public void onClick() {
						if (getContext() != null)
							PreferencesAct.show(getContext(), true);
					}
				});
		} else {
			// After recreation the panel follows the restored child's tag; park and one-button
			// tags leave the selection unchanged.
			if (currFragment != null && currFragment.getTag() != null) {
				if (currFragment.getTag().equals(TAG_ORDER_LIST_FREE))
					homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
				else if (currFragment.getTag().equals(TAG_ORDER_LIST_PRIOR))
					homeNavPanel.updateSelectedItem(HomeNavigationPanel.PRIOR);
			}
		}
		updateAlarmButton();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The key must match the one read in onActivityCreated.
		outState.putInt("homeNavPanelItem", homeNavPanel.getSelectedItem());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			// getInt returns 0 when the key is missing.
			int item = savedInstanceState.getInt("homeNavPanelItem");
			homeNavPanel.updateSelectedItem(item);
		}
	}

	public MainActivity getMainActivity() {
		return (MainActivity) super.getActivity();
	}

	@Override
	public boolean backKeyDown() {
		// Short-circuit: the current child sees the back key only when the parent method returns
		// false.
		return super.backKeyDown() || backKeyDownCurrentFragment();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
        Logger.info("onResume Home " + myFragmentManager.getFragments() + " " + fragment);
		if (fragment != null) {
			// detach/attach forces the child fragment's view to be recreated
			myFragmentManager.beginTransaction().detach(fragment).attach(fragment).commit();
			fragment.update();
		}
		// Restores the item held before the alarm or map, once. Map runs second, so if both are set
		// the map value wins.
		if (prevItemIdAlarm != 0)
			homeNavPanel.updateSelectedItem(prevItemIdAlarm);
		if (prevItemIdMap != 0)
			homeNavPanel.updateSelectedItem(prevItemIdMap);
		prevItemIdAlarm = prevItemIdMap = 0;
		// Core's refresh callback is registered only between onResume and onPause, so background
		// updates reach this fragment only while it is resumed.
		Core.setUpdateHomeListener(updateHomeListener);
		PhotoStorage.getInstance().setListener(this, null);
		updateUI();
	}

	@Override
	public void onPause() {
		super.onPause();
		Core.setUpdateHomeListener(null);
		PhotoStorage.getInstance().setListener(null, null);
	}

	/**
	 * Same work as update(): refresh the current child, then updateUI; the passed value is
	 * ignored.
	 */
	private UpdateValueListener updateHomeListener = new UpdateValueListener() {
		@Override
		public void update(Object value) {
			CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
			if (fragment != null)
				fragment.update();

			updateUI();
		}
	};

	@Override
	public void update() {
		CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
		if (fragment != null)
			fragment.update();

		updateUI();
	}

	private void updateUI() {
		updateHomeFragment();
		updateAlarmButton();
		
		if (homeNavPanel != null)
			homeNavPanel.updateSelectedItem();
	}

	private void updateHomeFragment() {
		// Order views need all three: no pending photo exam, on shift and available. The default
		// list is placed only when the panel was hidden or a one-button fragment is showing;
		// otherwise the current child stays.
		if (!PhotoStorage.getInstance().isNeedPlanOrExpress() && ShiftManager.getOnShift() && Core.driverIsAvailable()) {
			if (homeNavPanel.getVisibility() != View.VISIBLE || isShowOneButtonFragment()) {
				setViewVisibility(homeNavPanel, true);
				setViewVisibility(R.id.cardViewNav, true);
				if (ServerSettings.isDontShowParks())
					freeOrders();
				else
					park();
			}
			updateSpecItem();
		} else {
			// INVISIBLE keeps the panel's layout space while the one-button fragment fills the
			// container.
			homeNavPanel.setVisibility(View.INVISIBLE);
			setViewVisibility(R.id.cardViewNav, false);
			updateOneButtonFragment();
		}
		// Runs in both branches; the cast in getMainActivity throws ClassCastException if the host
		// is not a MainActivity.
		getMainActivity().updateMenuButtons();
		getMainActivity().setNavigationToOrderIfNeed();
	}

	/**
	 * While parks are hidden, updateParkButton(true) runs on every call; otherwise
	 * updateParkButton(false) runs only when isParkButton() returns false.
	 */
	private void updateSpecItem() {
		if (ServerSettings.isDontShowParks()) {
			// With parks hidden, a park selection becomes the free list. Otherwise the selection
			// is synced to FREE if the free list is showing.
			if (homeNavPanel.getSelectedItem() == HomeNavigationPanel.PARK && homeNavPanel.isParkButton()) {
				homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
				freeOrders();
			} else if (homeNavPanel.getSelectedItem() != HomeNavigationPanel.FREE) {
				CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentById(R.id.fragment_home_container);
				if (fragment != null && fragment.getTag() != null && fragment.getTag().equals(TAG_ORDER_LIST_FREE))
					homeNavPanel.updateSelectedItem(HomeNavigationPanel.FREE);
			}
			homeNavPanel.updateParkButton(true);
		} else if (!homeNavPanel.isParkButton())
			homeNavPanel.updateParkButton(false);
	}

	/**
	 * Checks run in fixed priority and the first match wins: block, failed auth, photo exam, shift
	 * start allowed, then no shift. For example, a blocked driver on shift gets TAG_BLOCK. It also
	 * sets the oneButtonFragment field, and returns "" when on shift with none of these states.
	 */
	private String prepareOneButtonAndGetTag() {
		String tag;

		if (Core.getDriverBlock()) {
			getMainActivity().updateMenuButtons();
			tag = TAG_BLOCK;
			oneButtonFragment = getOneButtonFragmentByTag(TAG_BLOCK);
			// The remaining block time is formatted again on each call, so every updateUI
			// refreshes the countdown text.
			oneButtonFragment.setText(getString(R.string.s_until_lockout, Utils.sec2String(Core.getDriverBlockRemainderSec())));
		} else if (!Core.getSuccessAuth()) {
			tag = TAG_WRONG_AUTH;
			oneButtonFragment = getOneButtonFragmentByTag(TAG_WRONG_AUTH);
			oneButtonFragment.setText(getString(R.string.no_connecting));
		} else if (PhotoStorage.getInstance().isNeedPlanOrExpress()) {
			tag = TAG_PHOTO_EXAM;
			oneButtonFragment = getOneButtonFragmentByTag(TAG_PHOTO_EXAM);
			oneButtonFragment.setButton(getString(R.string.s_start_photo), R.drawable.sel_rounding_button_blue, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NewPhotoListAct.show(getContext());
				}
			});
		} else if (!ShiftManager.getOnShift() && ServerSettings.isCanStartShift()) {
			tag = TAG_START_SHIFT;
			oneButtonFragment = getOneButtonFragmentByTag(TAG_START_SHIFT);
			oneButtonFragment.setButton(getString(R.string.menu_start_shift), R.drawable.sel_rounding_button_blue, new View.OnClickListener() {
				@Override
				public void onClick(View button) {
					ShiftManager.startOrSelectShift();
					// The button is hidden right after the shift request is sent.
					button.setVisibility(View.GONE);
				}
			});
		} else if (!ShiftManager.getOnShift()) {
			tag = TAG_NO_SHIFT;
			oneButtonFragment = getOneButtonFragmentByTag(TAG_NO_SHIFT);
			oneButtonFragment.setText(getString(R.string.s_no_shift));
		} else
			tag = "";

		return tag;
	}

	/**
	 * An existing fragment with the tag is reused so that the configured instance is the one in
	 * the container; otherwise a fresh one is made.
	 */
	private OneButtonFragment getOneButtonFragmentByTag(String tag) {
		OneButtonFragment fragment = (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);
		if (fragment == null)
			fragment = new OneButtonFragment();
		return fragment;
	}

	private void park() {
		Logger.info("park");
		
		CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_PARK);

		// Does nothing when the park list is already added, so repeated clicks don't replace it
		// again.
		if (fragment == null)
			replaceFragment(R.id.fragment_home_container, parkFragment, TAG_PARK);
	}

	private void updateOneButtonFragment() {
		String tag = prepareOneButtonAndGetTag();
		// On shift with no blocking state there is nothing to show.
		if (tag.equals("") || oneButtonFragment == null)
			return;

		// Replaces the container only when this tag is not present yet; otherwise only the content
		// of the existing fragment is refreshed.
		OneButtonFragment fragment = (OneButtonFragment) myFragmentManager.findFragmentByTag(tag);
		if (fragment == null)
			replaceFragment(R.id.fragment_home_container, oneButtonFragment, tag);
		else if (oneButtonFragment != null)
			oneButtonFragment.update();
	}

	private boolean isShowOneButtonFragment() {
		return (myFragmentManager.findFragmentById(R.id.fragment_home_container) instanceof OneButtonFragment);
	}

	/**
	 * Always returns true, so orders() reports success for the free and prior lists whatever
	 * happens.
	 */
	private boolean freeOrders() {
		Logger.info("freeOrders");
		
		CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_FREE);
		if (fragment == null)
			replaceFragment(R.id.fragment_home_container, orderListFragmentFree, TAG_ORDER_LIST_FREE);	
		
		return true;
	}

	private boolean prior() {
		Logger.info("prior");
		
		CommonFragment fragment = (CommonFragment) myFragmentManager.findFragmentByTag(TAG_ORDER_LIST_PRIOR);
		if (fragment == null)
			replaceFragment(R.id.fragment_home_container, orderListFragmentPrior, TAG_ORDER_LIST_PRIOR);	
		
		return true;
	}

	/**
	 * Sentinel ids go to the local lists; any other id is a real park passed to
	 * MainActivity.orderList, whose result is returned.
	 */
	public boolean orders(int parkId) {
		boolean ret = false;
		switch (parkId) {
		case free_code:
			ret = freeOrders();
			break;
		case prior_code:
			ret = prior();
			break;
		default:
			ret = getMainActivity().orderList(parkId);
			break;
		}
		return ret;
	}

	private void updateAlarmButton() {
		if (homeNavPanel != null) {
			// Before the view exists, null is passed to the panel instead of the view.
			AnimLongClickView longClickView = (getView() != null ? (AnimLongClickView) getView().findViewById(R.id.topmostView) : null);

			homeNavPanel.updateAlarmButton(longClickView);
		}
	}
}
