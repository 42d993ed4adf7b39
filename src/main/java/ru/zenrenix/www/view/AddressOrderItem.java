/*
 * Fills one inflated order-address row from an Order: source address and description, distance
 * from the crew, arrival time, stops, destination with its description, and call and route
 * buttons. The owner sets the listeners and the call button's visibility before calling update,
 * because update reads those fields each time it runs. update can be called again on the same row,
 * since it rebuilds the stop views and sets every field's visibility anew. Text fields go through
 * setTextAndVisible, which either hides a field or shows it at the size from Preferences.
 */
package ru.zenrenix.www.view;

import android.app.Activity;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.zenrenix.www.Order;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.ServerSettings;
import ru.zenrenix.www.misc.Enums;
import ru.zenrenix.www.utils.Utils;

public class AddressOrderItem {
	protected Activity activity;
	protected View view;
	/**
	 * Null until set, and update passes it as it is, so an unset listener leaves the button with
	 * no click handler.
	 */
	private View.OnClickListener navButtonOnClickListener = null;
	private boolean isVisibleCall = true;
	private View.OnClickListener callButtonOnClickListener = null;
	
	public View getView() {
		return view;
	}

	AddressOrderItem(final Activity activity) {
		this.activity = activity;
		// Inflated with no parent, so the caller must add getView to its own layout.
		this.view = LayoutInflater.from(activity).inflate(R.layout.row_order_address, null);
	}
	
	void setNavButtonOnClickListener(View.OnClickListener navButtonOnClickListener) {
		this.navButtonOnClickListener = navButtonOnClickListener;
	}
	
	void setCallButtonOnClickListener(boolean isVisibleCall, View.OnClickListener callButtonOnClickListener) {
		this.isVisibleCall = isVisibleCall;
		this.callButtonOnClickListener = callButtonOnClickListener;
	}

	/**
	 * The distance line shows only when the server sorts by distance,
	 * Utils.RoundSumm(distFromCrew, 2) is above zero, and the order state is before acceptance.
	 */
	public void update(Order order, Enums.OrderState orderState, boolean isCrewOrder) {
		// -----------------
		// ОТОБРАЖЕНИЕ АДРЕСА ОТКУДА
        String source = order.getSourceAddress(orderState);
        // The source address is always shown.
        setTextAndVisible(R.id.tv_source, source, true, Preferences.getOrderAddressTextSize());
        
        // Описание точки откуда
        setTextAndVisible(R.id.tv_source_desc, order.sourcePointDescription, !TextUtils.isEmpty(order.sourcePointDescription), Preferences.getOrderDescriptionTextSize());

        // ------------------------
        // Формируем строку на основе строки Дистанции от Экипажа.
        setTextAndVisible(R.id.tv_dist, order.getDistFromCrewText(), ServerSettings.isSortedByDistance() && Utils.RoundSumm(order.distFromCrew, 2) > 0 && orderState.isBeforeAccepted(), Preferences.getOrderDescriptionTextSize());

        // -----------------
        // ОТОБРАЖЕНИЕ ПРИБЫТИЯ
        setTextAndVisible(R.id.tv_date, order.getSourceTimeStr(), order.isShowSourceTime, Preferences.getOrderAddressTextSize());
        
        // -----------------
        // ОТОБРАЖЕНИЕ ОСТАНОВОК
		String[] stopList = order.stops;
		// stopExists also decides whether the vertical line shows when there is no destination.
		boolean stopExists = stopList.length > 0;

		LinearLayout stopView = (LinearLayout) view.findViewById(R.id.stop);
        // Old stop rows are removed first, so repeated updates don't stack duplicates.
        stopView.removeAllViews();
        for (String stop : stopList) {
            View v = LayoutInflater.from(activity).inflate(R.layout.row_order_stop, null);
            TextView tv = (TextView) v.findViewById(R.id.tv_stop);
            tv.setText(stop); 
            stopView.addView(v);
        }       

        // -----------------
        // ОТОБРАЖЕНИЕ АДРЕСА КУДА
        
        boolean isVisibleDest = order.isVisibleDest(orderState, isCrewOrder) && !order.destAddress.isEmpty();
        // The destination is hidden when the order rules say so or when its address is empty; its
        // description and icon follow the same rule.
        setTextAndVisible(R.id.tv_dest, order.destAddress, isVisibleDest, Preferences.getOrderAddressTextSize());

        // Описание точки куда
        setTextAndVisible(R.id.tv_dest_desc, order.destPointDescription, !TextUtils.isEmpty(order.destPointDescription) && isVisibleDest, Preferences.getOrderDescriptionTextSize());

        
        if (isVisibleDest) {
        	view.findViewById(R.id.iv_dest).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.iv_dest).setVisibility(View.GONE);
        }
        
        // Вертикальная линия присутствует тогда, когда есть адрес (куда) или хотя бы одна остановка
        if (isVisibleDest || stopExists) {
        	view.findViewById(R.id.verticalView).setVisibility(View.VISIBLE);
        } else {
        	view.findViewById(R.id.verticalView).setVisibility(View.GONE);
        }

        // -----------------
        // КНОПКА ЗВОНКА
        ImageView makeCallButton = (ImageView) view.findViewById(R.id.makeCallButton);
        makeCallButton.setVisibility(isVisibleCall ? View.VISIBLE : View.GONE);
        // Passing a null listener clears any handler set by an earlier update.
        makeCallButton.setOnClickListener(callButtonOnClickListener);
        
        // -----------------
        // НАВИГАЦИЯ
        ImageView routeButton = (ImageView) view.findViewById(R.id.routeButton);
    	// The route button is always shown, whatever the order state.
    	routeButton.setVisibility(View.VISIBLE);
    	routeButton.setOnClickListener(navButtonOnClickListener);
	}

	/**
	 * Ids missing from the layout are skipped. maxFontSizeResId is a dimension resource applied in
	 * pixels, and zero or less keeps the current size. Hidden fields use GONE so they take no
	 * space, and their old text is left in place.
	 */
	private void setTextAndVisible(int fieldId, String val, boolean isVisible, int maxFontSizeResId) {
		TextView field = (TextView) view.findViewById(fieldId);
		if (field == null)
			return;
		if (isVisible) {
			field.setVisibility(View.VISIBLE);
			field.setText(val);
			if (maxFontSizeResId > 0) {
				field.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getResources().getDimension(maxFontSizeResId));
			}
		} else {
			field.setVisibility(View.GONE);
		}
	}

}
