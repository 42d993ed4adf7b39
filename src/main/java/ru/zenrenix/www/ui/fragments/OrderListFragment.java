package ru.zenrenix.www.ui.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.Orders;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.OrderListAdapter;
import ru.zenrenix.www.utils.Logger;

public class OrderListFragment extends CommonFragment {
	private OrderListAdapter orderListAdapter;
	private ListView listView;
	private TextView noData;
	private ProgressDialog indicator;
	private boolean isShowedDialog = false;

	// номер парка, сохраняется в onSaveInstanceState()
	private int parkId = 0;
	// номер текущего парка (id)
	private static int curParkId = 0;

	// признак открытого списка заказов
	private static boolean isShowedOrderList = false;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message whose what equals this fragment's park refreshes the list; any other value
			// restarts the request for the current park with this handler. A paused list waits:
			// onResume registers it again.
			if (!isResumed())
				return;
			if (msg.what == parkId)
				update();
			else
				Orders.startRequestOrder(parkId, this);
		}
	};

	public OrderListFragment() {
	}

	/**
	 * Изменение парка без пересоздания фрагмента
	 */
	public void setParkId(final int parkId) {
		// Re-registers only when a list already exists for a different park. Otherwise the id is
		// just stored and register() runs later from onResume() or update().
		if ((orderListAdapter != null) && !(orderListAdapter.getParkId() == parkId)) {
			Logger.info("setParkId1 " + parkId);
			unregister();
			this.parkId = parkId;
			register();
			Logger.info("setParkId2 " + parkId);
		} else {
			// A paused list (no adapter) stops asking for its old park; the new one is asked for on resume.
			if (this.parkId != 0 && this.parkId != parkId)
				unregister();
			this.parkId = parkId;
		}

		// Static, so the last park set on any instance decides isShowingOrderList().
		curParkId = parkId;
	}

	/**
	 * Получение числа заказов парка
	 *
	 * @return число заказов или -1, если список не создан
	 */
	public int getCount() {
		// -1 tells "no adapter" (before the first resume or after onPause) apart from an empty
		// list.
		return (orderListAdapter == null ? -1 : orderListAdapter.getCount());
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
													 ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_order_list, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		noData = view.findViewById(R.id.tv_no_data);
		listView = view.findViewById(R.id.lv_orders);
	}

	@Override
	public void onResume() {
		super.onResume();

		isShowedOrderList = true;

		// register() decides on the spinner itself. isShowedDialog is only ever set to true, so
		// the spinner appears at most once per fragment instance.
		if ((orderListAdapter == null) || !(orderListAdapter.getParkId() == parkId))
			register();
		else if (orderListAdapter.isEmpty() && !isShowedDialog && Orders.isNeedShowLoadingDialog(parkId)) {
			showLoadingDialog();
		} else {
			closeLoadingDialog();
			update();
		}

		Orders.startRequestOrder(parkId, handler);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Dropping the adapter forces register() on the next resume. Until then getCount() returns
		// -1.
		orderListAdapter = null;
		isShowedOrderList = false;
	}

	/**
	 * Обновление списка заказов
	 */
	@Override
	public void update() {
		// 0 means no park has been set yet, so there is nothing to refresh.
		if (parkId == 0)
			return;

		Logger.info("update orderListAdapter");
		if (orderListAdapter == null || !(orderListAdapter.getParkId() == parkId))
			register();

		closeLoadingDialog();
		orderListAdapter.notifyDataSetChanged();
		noData.setVisibility(orderListAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Errors while stopping requests are logged so detaching still completes.
		try {
			unregister();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("parkId", parkId);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		if (savedInstanceState != null) {
			this.setParkId(savedInstanceState.getInt("parkId"));
			isShowedOrderList = true;
		}
	}

	/**
	 * Регистрация списка заказов
	 */
	private void register() {
		orderListAdapter = new OrderListAdapter(parkId, getActivity());
		listView.setAdapter(orderListAdapter);
		if (orderListAdapter.isEmpty() && !isShowedDialog && Orders.isNeedShowLoadingDialog(parkId)) {
			showLoadingDialog();
		} else {
			closeLoadingDialog();
			update();
		}

		Orders.startRequestOrder(parkId, handler);
	}

	/**
	 * Закрытие списка заказов
	 */
	private void unregister() {
		// Stops polling before the park's handler is removed.
		Orders.stopRequestOrder(parkId);
		Core.setOrdersListAct(null);
		Orders.deletParkOrdersHandler(parkId);
	}

	/**
	 * Индикатор загрузки при старте
	 */
	private void showLoadingDialog() {
		indicator = new ProgressDialog(getActivity());
		indicator.setMessage(getResources().getString(R.string.s_load_settings));
		indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		indicator.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		indicator.show();
		isShowedDialog = true;
	}

	/**
	 * Закрытие индикатора загрузки
	 */
	private void closeLoadingDialog() {
		// Nulling the field makes a repeated close a no-op. dismiss() can throw
		// IllegalArgumentException once the dialog's window is gone.
		if (indicator != null) {
			try {
				indicator.dismiss();
			} catch (IllegalArgumentException e) {
				Logger.error(e);
			}

			indicator = null;
		}
	}

	public static Boolean isShowingOrderList() {
		// True only while a list is resumed and the current park id is 3 or 4.
		return isShowedOrderList && isMyOrders();
	}

	private static Boolean isMyOrders() {
		return curParkId == 3 || curParkId == 4;
	}
}
