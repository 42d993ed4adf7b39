/*
 * Shows the message_templates string array as a pick list and returns the choice to the caller's
 * onActivityResult.
 */
package ru.zenrenix.www.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.www.R;
import ru.zenrenix.www.utils.Logger;

/**
 * Message templates. A tap returns the chosen text in the "template" extra with RESULT_OK.
 */
public class TemplatesListAct extends CommonListAct {

    private String[] templates;

    public static boolean show(Activity activity) {
        try {
            // Request code 0; the caller finds the text in the "template" extra only when the
            // result is RESULT_OK.
            activity.startActivityForResult(new Intent(activity, TemplatesListAct.class), 0);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.error(e);
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Loaded before super.onCreate, so the array is already in place if the base class reads
        // the list while it is created.
        templates = getResources().getStringArray(R.array.message_templates);
        super.onCreate(savedInstanceState);
        // Cancelled is the default, so leaving with back or any close without a tap reports
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        setCaption(getString(R.string.ui_templates));
    }

    @Override
    protected int getContentView() {
        return R.layout.common_list;
    }

    @Override
    protected int getRowLayoutResource() {
        return R.layout.row_text;
    }

    @Override
    protected Object getListItem(int position) {
        return templates[position];
    }

    @Override
    protected int getListCount() {
        return templates.length;
    }

    @Override
    protected void configureView(int position, View rowView) {
        ((TextView) rowView.findViewById(R.id.text)).setText(templates[position]);
    }

    @Override
    protected void onClickItem(int position, View rowView) {
        Intent data = new Intent();
        data.putExtra("template", templates[position]);
        setResult(RESULT_OK, data);
        // Finishing right after setResult delivers the chosen text to the caller.
        finish();
    }
}
