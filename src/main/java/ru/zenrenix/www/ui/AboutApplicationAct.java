/*
 * Shows the application's about screen, with three buttons: one opens the privacy policy address,
 * one opens the market and one opens this app's system settings page. On Android 10 and later it
 * also checks two permissions and, when either is missing, shows a notice naming each missing one
 * next to the settings button. The screen also shows an internal identifier taken from PayGateAPI.
 */
package ru.zenrenix.www.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Utils;

public class AboutApplicationAct extends CommonAct {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_app);
        findViewById(R.id.btn_confpolicy).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Core.openUri(AboutApplicationAct.this, getString(R.string.privacy_policy));
            }

        });
        findViewById(R.id.btn_update).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Utils.openMarket(AboutApplicationAct.this);
            }
        });
        findViewById(R.id.btn_settings).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The "package:" URI with this app's package name opens its own details page in
                // system settings, where the user can grant the permissions listed in the notice.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()));
                startActivity(intent);
            }
        });
        // Below Android 10 this block is skipped, so the notice and the settings button keep
        // whatever visibility the layout gives them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Both permissions must be granted to hide the notice and the button; one missing
            // permission shows both.
            boolean existPermissions =
                    isGrantedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    &&
                    isGrantedPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
            findViewById(R.id.need_permission).setVisibility(existPermissions ? View.GONE : View.VISIBLE);
            findViewById(R.id.btn_settings).setVisibility(existPermissions ? View.GONE : View.VISIBLE);
            // The text is built from the base message plus one line for each missing permission.
            // With both missing it reads base + storage text + "\n" + location text.
            String textRes = Core.getString(R.string.s_need_permission);
            if (!isGrantedPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                textRes = textRes
                        .concat(Core.getString(R.string.s_ext_storage_permission))
                        .concat("\n");
            if (!isGrantedPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
                textRes = textRes
                        .concat(Core.getString(R.string.s_location_permission));
            ((TextView)findViewById(R.id.need_permission)).setText(textRes);
        }
        ((TextView)findViewById(R.id.crew_market_id)).setText(getString(R.string.s_internal_id, PayGateAPI.getMarketCrewId()));
    }

    /**
     * Passes this class to the inherited show helper and returns that helper's result.
     */
    public static boolean show(Activity context) {
        return show(context, AboutApplicationAct.class);
    }

    /**
     * Anything other than PERMISSION_GRANTED, including a denied permission, gives false.
     */
    private boolean isGrantedPermission(String permission) {
        return ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
