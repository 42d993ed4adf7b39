/*
 * Gates startup on location and storage permissions and the draw-over-other-apps setting, and once
 * they are settled hands the launch extras to Core.startService. Permission prompts, the overlay
 * dialog and the settings screens it opens all report back through onRequestPermissionsResult or
 * onActivityResult, and each of these routes can start the service. Static flags carry state
 * across recreations: secondStart turns on the resume logic after the first pause, and
 * isSecondCheckPermission and badCheckPermissions remember the user's overlay choice and whether
 * the vendor screen could open. Incoming intent data is forwarded to PaymentInfoStorage on both
 * create and new-intent.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.LocaleManager;
import ru.zenrenix.www.PaymentInfoStorage;
import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.DialogMsg;
import ru.zenrenix.www.utils.Logger;
import ru.zenrenix.www.utils.Utils;

public class MainAct extends AppCompatActivity {
	private static final int REQUEST_BASE_PERMISSION = 608;
	private static final int REQUEST_OVERLAY_PERMISSION_CODE = 10101;
	private static final int REQUEST_OVERLAY_PERMISSION_MIUIU_5 = 10102;
	private static final int REQUEST_OVERLAY_PERMISSION_MIUIU_8 = 10103;


	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Preferences.getTheme());
		getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
		getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.loading);
		if (getSupportActionBar() != null)
			getSupportActionBar().hide();
		// Resetting this makes the overlay check ask again on each fresh creation. Because of
		// short-circuit evaluation, the overlay check runs only when the base permissions are
		// already granted; otherwise the permission prompt leads to the service start.
		isSecondCheckPermission = true;
		if (requestPermission(true) && checkDrawOverlayPermission(true, MainAct.this))
			startService(getIntent().getExtras());
		recvLifePayData(getIntent());
	}

	@Override
	protected void attachBaseContext(final Context newBase) {
		super.attachBaseContext(LocaleManager.setLocale(newBase));
	}


	@Override
	protected void onResume() {
		super.onResume();
		// secondStart becomes true only in onPause, so nothing here runs on the first resume after
		// creation. It is static, so it stays true when the activity is recreated in the same
		// process.
		if (secondStart) {
			// The permission check passes false so a resume never re-prompts; it only tests
			// whether everything is granted.
			if (Core.showAuthAct() && requestPermission(false) && !AuthorizationAct.getTryAuth()) {
				AuthorizationAct.show(this);
			} else if (Core.getTMService() != null && !Core.isClosedApp()) {
				Intent intent = new Intent(this, MainActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			}
		}
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		recvLifePayData(intent);
		if (intent != null && intent.getExtras() != null) {
			Core.setMainActBundle(intent.getExtras());
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		secondStart = true;
	}

	@Override
	protected void onStart() {
		Core.setMainActivity(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// super is not called here. The system overlay screen starts the service whatever
		// resultCode it returns. The vendor screens do so only when badCheckPermissions is false,
		// which is its state after one of them was launched.
		if ((requestCode == REQUEST_OVERLAY_PERMISSION_CODE) || (isMUIUIRequestCode(requestCode) && !badCheckPermissions))
			startService(getIntent().getExtras());
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_BASE_PERMISSION) {
			// Below Q at least three results are required and each must be granted. Lengths of two
			// or fewer short-circuit before any indexing. Example: [granted, denied, granted]
			// closes the app. On Q and above the service starts whatever the user chose.
			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) && ((grantResults.length <= 2) || (grantResults[0] != PackageManager.PERMISSION_GRANTED) || (grantResults[1] != PackageManager.PERMISSION_GRANTED) || (grantResults[2] != PackageManager.PERMISSION_GRANTED))) {
				// An empty result array means the request was interrupted rather than denied, so
				// the app is not closed.
				if (grantResults.length > 0) {
					Core.closeApplication(100);
				}

			} else {
				startService(getIntent().getExtras());
			}
		}
	}

	private void recvLifePayData(final Intent intent) {
		if (intent != null) {
			if (intent.getData() != null) {
				Logger.debug("recvLifePayData " + intent.getData());
				PaymentInfoStorage.responseLifePay(intent.getData());
			}
		}
	}

	public boolean notPermission(final String perm) {
		return ActivityCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Returns true only when every needed permission is held. When prompt is false it just
	 * reports, without showing the system dialog. Background location is checked and requested
	 * only on Q and above.
	 */
	private boolean requestPermission(final boolean prompt) {
		final boolean noBackgroundLocation = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? notPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION) : false;
		if (notPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				|| notPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				|| notPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
				|| noBackgroundLocation) {
			final String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ?
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_BACKGROUND_LOCATION}
					: new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
			if (prompt) ActivityCompat.requestPermissions(MainAct.this, permissions, REQUEST_BASE_PERMISSION);
			return false;
		}
		return true;
	}

	private void startService(final Bundle bundle) {
		// The no-argument Handler binds to the current thread's looper. Posting a message defers
		// Core.startService until the current lifecycle or dialog callback has returned.
		@SuppressLint("HandlerLeak") final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Core.startService(MainAct.this, bundle);
			}
		};
		handler.sendEmptyMessage(0);
	}

	/**
	 * Empty input, or a number that Utils rejects, returns silently. Any exception is logged
	 * rather than thrown.
	 */
	public void call(String phoneNumber) {
		try {
			if (TextUtils.isEmpty(phoneNumber)) return;
			String validNumber = Utils.getValidNumberPhone(phoneNumber);
			if (TextUtils.isEmpty(validNumber)) return;
			// ACTION_DIAL only opens the dialer with the number filled in. NEW_TASK is required
			// because the intent is started from the application context. The resolveActivity
			// check skips devices with no dialer.
			final Intent intent = new Intent(Intent.ACTION_DIAL).setData(Uri.parse(getString(R.string.tel) + validNumber)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			if (intent.resolveActivity(getApplication().getPackageManager()) != null)
				getApplication().startActivity(intent);
		} catch (final Exception e) {
			Logger.error(e);
		}
	}


	private static boolean secondStart = false;


	public boolean allowedOverlayPermission() {
		// Below M, overlay drawing needs no runtime grant, so only the three base permissions
		// decide. Background location is not part of this test.
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this))
				&& !notPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				&& !notPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
				&& !notPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	public boolean checkDrawOverlayPermission(boolean isSecondCheck, Context context) {
		if (allowedOverlayPermission())
			return true;
		else if (!isSecondCheckPermission)
			return true;
		runConfirmOverlayDialogMsg(isSecondCheck, context);
		return false;
	}

	/**
	 * The dialog cannot be dismissed, so only its two buttons continue the flow.
	 */
	public void runConfirmOverlayDialogMsg(boolean isSecondCheck, Context context) {
		if (allowedOverlayPermission())
			return;
		final StringBuilder msg = new StringBuilder();
		msg.append(context.getString(R.string.screen_overlay_turned_off)); //вывод сообщения о необхимости разрешения
		if (isMIUI()) {// добавлям инструкцию для MIUI если это телефон Шаоми
			msg.append(" ");
			msg.append(context.getString(R.string.muiui_popup_mode_turned_off));
		}

		final DialogMsg dialogMessage = new DialogMsg(context);
		dialogMessage.setCancelableBuilder(false);
		dialogMessage.showMessageWithOkAndCancel(R.string.attention, msg.toString(), R.string.btn_setting, new DialogMsg.IDialogQuestionListener() {
			@Override
			public void onResult(final boolean answer) {
				// On a positive answer the vendor permission screen is tried first, and the system
				// overlay settings are used only if it cannot be opened.
				if (answer && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if ((isMIUI() && tryToStartMIIntent())) return;
					final Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));//переходим на диалог запроса разрешения
					startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION_CODE);
				} else {
					// Declining, or running below M, still starts the service. With isSecondCheck
					// set, the refusal is also remembered.
					if (isSecondCheck)
						isSecondCheckPermission = false;
					startService(getIntent().getExtras());
				}
			}
		});


	}

	private static boolean badCheckPermissions = false;
	private static boolean isSecondCheckPermission = true;

	private static boolean isMIUI() {
		// The exact manufacturer string is compared, so any other spelling counts as a different
		// vendor.
		return ((Build.MANUFACTURER.equals("Xiaomi")));
	}

	/**
	 * startActivityForResult throws when no activity matches the explicit component, so two editor
	 * activities are tried in turn, each with its own request code. badCheckPermissions ends up
	 * true only when both attempts fail. In that case the method returns false and the caller
	 * falls back to the system settings.
	 */
	private boolean tryToStartMIIntent() {
		try {
			final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
			intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.PermissionsEditorActivity");
			intent.putExtra("extra_pkgname", getPackageName());
			startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION_MIUIU_8);
			badCheckPermissions = false;
			return true;
		} catch (final Exception e) {
			badCheckPermissions = true;
			try {
				final Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
				intent.setClassName("com.miui.securitycenter", "com.miui.permcenter.permissions.AppPermissionsEditorActivity");
				intent.putExtra("extra_pkgname", getPackageName());
				startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION_MIUIU_5);
				badCheckPermissions = false;
				return true;
			} catch (final Exception e2) {
				badCheckPermissions = true;
			}
		}
		return false;
	}

	/**
	 * Both vendor request codes are treated alike in onActivityResult.
	 */
	private boolean isMUIUIRequestCode(int requestCode) {
		return (requestCode == REQUEST_OVERLAY_PERMISSION_MIUIU_5 || requestCode == REQUEST_OVERLAY_PERMISSION_MIUIU_8);
	}
}
