/*
 * Drives the crew-state menu screen, which has a crew-state list, a button to start or end a
 * shift, and a radio list of distribution and order-filter items. CrewStates and ShiftManager push
 * new data through the two listener fields. onResume registers those listeners and onPause sets
 * them back to null. Each callback rebuilds its own view from the value it is given. update()
 * rebuilds the radio list from DistribOrdersParamsStorage and OrderFilterStorage, and it runs
 * again after every radio click so the checked marks are read afresh.
 */
package ru.zenrenix.www.ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.CrewStates;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.Storage.Distrib.DistribOrdersParamsStorage;
import ru.zenrenix.www.Storage.OrderFilter.OrderFilterStorage;
import ru.zenrenix.www.Storage.Shift.ShiftManager;
import ru.zenrenix.www.interfaces.UpdateValueListener;
import ru.zenrenix.www.misc.CrewState;
import ru.zenrenix.www.misc.TMDriverClasses;
import ru.zenrenix.www.view.CrewStateList;
import ru.zenrenix.www.view.SimpleButton;

public class MenuStateFragment extends CommonFragment {
    /**
     * Both views are looked up in onViewCreated, and the listeners check them for null before
     * touching them.
     */
    private CrewStateList crewStateList;
    private SimpleButton shiftButton;

    /**
     * Rebuilds the crew-state list on each push. The list is enabled only when authentication
     * succeeded, and each item gets the same click handler.
     */
    private CrewStates.UpdateCrewStateListListener updateCrewStateListListener = new CrewStates.UpdateCrewStateListListener() {
        @Override
        public void update(final ArrayList<CrewState> list) {
            if (crewStateList != null) {
                crewStateList.setEnabled(Core.getSuccessAuth());
                crewStateList.setList(list, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Disabling the whole list blocks a second pick. It stays disabled until
                        // the next update call enables it again from Core.getSuccessAuth().
                        if (crewStateList != null) {
                            crewStateList.setEnabled(false);
                        }
                        // The clicked view's tag must hold the CrewState whose id is sent.
                        CrewState crewState = (CrewState) view.getTag();
                        CrewStates.sendCrewState(crewState.id);
                    }
                });
            }
        }
    };

    /**
     * Rebuilds the shift button from a Boolean on-shift value on every call: its text, background,
     * enabled state, visibility and click handler.
     */
    private UpdateValueListener updateShiftButton = new UpdateValueListener() {
        @Override
        public void update(Object value) {
            // onShift is final so the click handler below captures the value from this update. A
            // later update installs a new handler with the new value.
            final Boolean onShift = (Boolean) value;

            if (shiftButton != null && getContext() != null) {
                String text = getString(onShift ? R.string.menu_stop_shift : R.string.menu_start_shift);
                shiftButton.setText(text.toUpperCase());

                // Without authentication the button uses the plain background. Otherwise it is red
                // while on shift and blue when off shift. For example, authenticated with onShift
                // true gives menu_stop_shift text on sel_rounding_button_red.
                int res = R.drawable.sel_rounding_button;
                if (Core.getSuccessAuth()) {
                    res = onShift ? R.drawable.sel_rounding_button_red : R.drawable.sel_rounding_button_blue;
                }
                shiftButton.setEnabled(Core.getSuccessAuth());

                shiftButton.setVisibility(ShiftManager.isVisibleStartFinish() ? View.VISIBLE : View.GONE);

                // From API 21 the drawable is resolved against the context theme. Older versions
                // set the resource directly.
                if (Build.VERSION.SDK_INT >= 21) {
                    if (getContext() != null && getContext().getResources() != null) {
                        Drawable d = getContext().getResources().getDrawable(res, getContext().getTheme());
                        shiftButton.setBackground(d);
                    }
                } else {
                    shiftButton.setBackgroundResource(res);
                }

                // While an order exists the click only shows a toast and the button stays enabled.
                // Otherwise it ends or starts a shift and disables the button until the next
                // update re-enables it.
                shiftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Core.isExistOrder()) {
                            Core.showToast(R.string.s_shift_off_on_order);
                            return;
                        }
                        if (onShift) {
                            ShiftManager.offShift();
                        } else {
                            ShiftManager.startOrSelectShift();
                        }
                        view.setEnabled(false);
                    }
                });
            }
        }
    };

    public MenuStateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_menu_state, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        crewStateList = view.findViewById(R.id.crew_state_list);
        shiftButton = view.findViewById(R.id.shiftButton);

        if (getContext() != null && getContext().getResources() != null) {
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            shiftButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(Preferences.getSingleDescriptionTextSize()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The radio list is filled before the listeners are registered, so it shows current data
        // even if no push arrives.
        update();
        CrewStates.setUpdateCrewStateListListener(updateCrewStateListListener);
        ShiftManager.setUpdateCurrentShiftListener(updateShiftButton);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops crew state and shift callbacks from reaching the fragment while it is paused.
        CrewStates.setUpdateCrewStateListListener(null);
        ShiftManager.setUpdateCurrentShiftListener(null);
    }

    /**
     * Builds the items with distribution entries first and filter entries second. Each group is
     * added only when authentication succeeded and its storage allows it.
     */
    public void update() {
        // Clicks and onResume can both call this, and it needs both the activity and the fragment
        // view.
        if (getActivity() == null || getView() == null) {
            return;
        }

        ArrayList<TMDriverClasses.ListItem> list = new ArrayList<>();
        if (Core.getSuccessAuth() && DistribOrdersParamsStorage.getInstance().isCanSetDistrib()) {
            list.addAll(DistribOrdersParamsStorage.getInstance().getListItems(getActivity()));
        }
        if (Core.getSuccessAuth() && OrderFilterStorage.getInstance().isVisibleCollection()) {
            list.addAll(OrderFilterStorage.getInstance().getListItems(getActivity()));
        }

        // When the list is empty, the ListView keeps whatever adapter it already had.
        if (list.size() > 0) {
            final ListView listView = getView().findViewById(R.id.ll_distrib_and_filter);
            listView.setDivider(null);
            ArrayAdapter<TMDriverClasses.ListItem> adapter = new ArrayAdapter<TMDriverClasses.ListItem>(getActivity(), R.layout.row_radio, list) {

                // Inflates a row_radio only when there is no recycled row to reuse.
                public View getView(int position, View convertView, ViewGroup parent) {
                    final View view;
                    if (null == convertView) {
                        view = getActivity().getLayoutInflater().inflate(R.layout.row_radio, null);
                    } else {
                        view = convertView;
                    }

                    final TMDriverClasses.ListItem item = getItem(position);
                    if (item != null) {
                        final RadioButton radioButton = view.findViewById(R.id.radioButton);
                        final ImageView icon = view.findViewById(R.id.icon);
                        TextView textView = view.findViewById(R.id.tv_text);

                        // Enabled items show the radio button and icon. Other items show only
                        // their name in upper case in the text view.
                        radioButton.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                        icon.setVisibility(item.enabled ? View.VISIBLE : View.GONE);
                        textView.setVisibility(item.enabled ? View.GONE : View.VISIBLE);

                        radioButton.setText(item.name);
                        radioButton.setChecked(item.checked);
                        radioButton.setTag(item);
                        icon.setImageResource(item.icon);
                        textView.setText(item.name.toUpperCase());

                        // The item's own listener runs first, and then update() builds a new
                        // adapter so every checked state is read again.
                        radioButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item.listener.onClick(v);
                                update();
                            }
                        });
                    }
                    return view;
                }

            };
            listView.setAdapter(adapter);

        }
    }

}
