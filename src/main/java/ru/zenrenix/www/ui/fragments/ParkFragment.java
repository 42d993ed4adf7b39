/*
 * Shows a paged grid of park buttons and opens a park's orders when one is tapped. The grid's rows
 * and columns come from preferences chosen by screen rotation and are passed to the adapter when
 * it is built. While resumed, the fragment subscribes to Core's parking update subject and
 * rebuilds or refreshes the pager on each event; onPause disposes the subscription and clears the
 * park listener. A tap stores the selected park id, requests that park's info over the network and
 * asks MainActivity to show its order list.
 */
package ru.zenrenix.www.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Network.Network;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.ParkingItem;
import ru.zenrenix.www.ui.MainActivity;
import ru.zenrenix.www.utils.Logger;

public class ParkFragment extends CommonFragment {
    ViewPager viewPager;
    ParkingAdapter parkingAdapter;
    private Disposable parkingViewPagerObserver;

    //количество рядов парков
    private int parkRowCount = 0;
    //количество колонок парков
    private int parkColCount = 0;

    /**
     * Listener на кнопки парков
     */
    private View.OnClickListener parkButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The cast relies on each clicked view being a Button whose tag is a ParkingItem; any
            // other view or tag throws ClassCastException.
            ParkingItem parkSelected = (ParkingItem) ((Button) v).getTag();
            ParkOrdersFragment.Companion.setSelectedParkingId(parkSelected.id);
            showParksDialog(parkSelected);
        }
    };

    public ParkFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        Logger.info("onCreateView " + getClass());

        return inflater.inflate(R.layout.fragment_park, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        viewPager = view.findViewById(R.id.viewPagerParking);

        // The row and column counts must be set before the adapter is built, because the adapter
        // takes them at construction.
        setDisplayParams();

        parkingAdapter = new ParkingAdapter(getContext(), parkRowCount, parkColCount, parkButtonListener);
        viewPager.setAdapter(parkingAdapter);
        updatePageCounter();

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                updatePageCounter();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        parkingAdapter.notifyDataSetChanged();
    }

    private void setDisplayParams() {
        // Rotations 0 and 180 count as portrait and 90 and 270 as landscape, each with its own row
        // and column preferences.
        int rotation = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) {
            //Portrait mode
            parkRowCount = Preferences.getPortParkRows();
            parkColCount = Preferences.getPortParkCols();
        } else {
            //Landscape mode
            parkRowCount = Preferences.getLandParkRows();
            parkColCount = Preferences.getLandParkCols();
        }
    }

    /**
     * Обновление и пересоздание view extrapark's
     */
    private void updateViewPager() {
        // The counts are read again so that a rebuilt adapter uses the current orientation's grid;
        // the in-place branch below does not pass them on.
        setDisplayParams();
        //Если количество парков изменилось, то пересоздаём view
        if (parkingAdapter.getParkButtonsList() == null || parkingAdapter.getParkingCount() != Core.getParkingList().size()) {
            parkingAdapter = new ParkingAdapter(getContext(), parkRowCount, parkColCount, parkButtonListener);
            viewPager.setAdapter(parkingAdapter);
        } else {
            parkingAdapter.updateParkButtons();
            parkingAdapter.notifyDataSetChanged();
        }
        updatePageCounter();
    }

    @Override
    public void onResume() {
        super.onResume();
        Core.setUpdateParkListener(this);

        // The null check stops a second subscription if onResume runs again before onPause has
        // cleared the field. Updates are delivered on the main thread because updateViewPager
        // changes views.
        if (parkingViewPagerObserver == null)
            parkingViewPagerObserver = Core.updateParkingSubject
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Boolean>() {
                        @Override
                        public void accept(Boolean aBoolean) {
                            updateViewPager();
                        }
                    });

    }

    @Override
    public void onPause() {
        super.onPause();
        Core.setUpdateParkListener(null);

        if (parkingViewPagerObserver != null && !parkingViewPagerObserver.isDisposed()) {
            parkingViewPagerObserver.dispose();
            // Clearing the field lets the next onResume subscribe again.
            parkingViewPagerObserver = null;
        }

    }

    @Override
    public void update() {
    }

    /**
     * Показать заказы парка
     */
    private void showParksDialog(ParkingItem park) {
        //Запрос информации о заказах парка
        Network.getInstance().sendParkInfoReq(park.id);
        //Открытие списка заказов парка
        if (getActivity() != null) {
            ((MainActivity) getActivity())
                    .orderList(park.id);
        }
    }

    private void updatePageCounter() {
        // Without a view there is no counter to update.
        if (getView() == null) {
            return;
        }
        final TextView textView = getView().findViewById(R.id.textCounter);

        if (parkingAdapter.getCount() > 1 && getContext() != null) {
            // getCurrentItem is zero-based, so with three pages and the second one shown the text
            // is the s_page string followed by "2/3".
            textView.setText(getContext().getString(R.string.s_page) + (viewPager.getCurrentItem() + 1) + "/" + parkingAdapter.getCount());
            textView.setVisibility(View.VISIBLE);
        } else {
            // A single page, or a fragment that is no longer attached to a context, hides the
            // counter.
            textView.setVisibility(View.GONE);
        }
    }

}
