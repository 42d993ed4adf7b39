/*
 * Shows either the card or the purse agreement text, which is fetched through PayGateAPI settings.
 * The static show methods start the activity with a "type" extra. Each onResume shows a spinner
 * and asks PayGateAPI for the matching text, passing a handler for the reply. The handler closes
 * the spinner. If the reply starts with "http", it opens that address and finishes the activity.
 * Any other non-empty reply is rendered as HTML in the WebView, and an empty reply finishes the
 * activity. Cancelling the spinner also finishes the activity.
 */
package ru.zenrenix.www.ui;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.webkit.WebView;

import ru.zenrenix.www.Core;
import ru.zenrenix.www.PayGate.PayGateAPI;
import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

public class AgreementTextAct extends CommonAct {

    /**
     * The number of each constant is the value stored in the "type" extra: 0 for the card
     * agreement and 1 for the purse agreement.
     */
    private enum AgreementTypeEnum {
        agreement(0),
        purse(1);

        public int number;

        AgreementTypeEnum(int number) {
            this.number = number;
        }
    }

    /**
     * The spinner currently on screen, or null when none is shown.
     */
    private ProgressDialog indicator;

    /**
     * Receives the fetched text under the bundle key "val1" and chooses among three outcomes: open
     * an address, render HTML, or close.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.getData() != null) {
                String text = msg.getData().getString("val1");
                closeLoadingDialog();
                // The address is opened outside this screen, and finish keeps an empty activity
                // from staying behind it.
                if (isWebAddress(text)) {
                    Core.openUri(AgreementTextAct.this, text);
                    finish();
                } else if (!TextUtils.isEmpty(text)) {
                    ((WebView) findViewById(R.id.webView)).loadDataWithBaseURL(null, text, "text/html", "en_US", null);
                } else
                    finish();
            }
        }
    };

    private boolean isWebAddress(String text) {
        if (TextUtils.isEmpty(text))
            return false;
        return text.regionMatches(true, 0, "http", 0, 4);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.text_info);
    }

    @Override
    protected void onResume() {
        super.onResume();
        showLoadingDialog();
        // Without extras there is no type to load, so the activity closes.
        if (getIntent() == null || getIntent().getExtras() == null) {
            finish();
            return;
        }
        // A missing "type" defaults to 0, the card agreement; any value other than 0 loads the
        // purse text.
        int type = getIntent().getExtras().getInt("type", AgreementTypeEnum.agreement.number);
        if (type == AgreementTypeEnum.agreement.number)
            PayGateAPI.getSettings().updateCardAgreementText(this, handler);
        else
            PayGateAPI.getSettings().updatePurseAgreementText(this, handler);
    }

    private void showLoadingDialog() {
        // a spinner still up from an earlier resume goes first
        closeLoadingDialog();
        indicator = new ProgressDialog(this);
        indicator.setMessage(getResources().getString(R.string.s_load_settings));
        indicator.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Backing out of the spinner closes the whole screen instead of leaving it empty.
        indicator.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                finish();
            }
        });
        indicator.show();
    }

    private void closeLoadingDialog() {
        if (indicator != null) {
            try {
                // Dismissing can throw IllegalArgumentException when the dialog's window is no
                // longer attached. The error is logged and the reference is still cleared.
                indicator.dismiss();
            } catch (IllegalArgumentException e) {
                Logger.error(e);
            }
            indicator = null;
        }
    }

    public static void showCardAgreementText(Context context) {
        show(context, AgreementTypeEnum.agreement.number);
    }

    public static void showPurseAgreementText(Context context) {
        show(context, AgreementTypeEnum.purse.number);
    }

    private static void show(Context context, int type) {
        try {
            Intent intent = new Intent(context, AgreementTextAct.class);
            // With REORDER_TO_FRONT, an existing instance in the task is brought forward instead
            // of a second one being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            intent.putExtra("type", type);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
        }
    }
}
