/*
 * Holds the bill's rows in a mutable list that callers fill through getRows, and turns them into
 * views. configureView rebuilds a layout with one horizontal line per row, and addQrCode appends
 * an image without clearing the layout. Calling addQrCode after configureView therefore puts the
 * image below the rows, and calling it twice adds two images.
 */
package ru.zenrenix.www.misc;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The detailed bill of the order: one row per charge (name and amount), as the dispatch side
 * itemises it.
 */
public class Bill {

    public static class Row {
        public final String name;
        public final String value;

        public Row(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    private final ArrayList<Row> rows = new ArrayList<>();

    /**
     * Returns the live list, not a copy; TaximeterData clears and refills it in place.
     */
    public ArrayList<Row> getRows() {
        return rows;
    }

    /**
     * Fills the layout with the rows, replacing whatever it showed before.
     */
    public void configureView(Context context, LinearLayout layout) {
        // Clearing first lets repeated calls redraw without old lines piling up.
        layout.removeAllViews();
        for (Row row : rows) {
            LinearLayout line = new LinearLayout(context);
            line.setOrientation(LinearLayout.HORIZONTAL);

            TextView name = new TextView(context);
            name.setText(row.name);
            // Zero width with weight 1 makes the name take all the space the value leaves, which
            // pushes the value to the right edge.
            line.addView(name, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

            TextView value = new TextView(context);
            value.setText(row.value);
            value.setGravity(Gravity.END);
            line.addView(value, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));

            layout.addView(line);
        }
    }

    /**
     * Adds the check's QR code under the rows, centred.
     */
    public void addQrCode(LinearLayout layout, Context context, Bitmap qrCode) {
        ImageView image = new ImageView(context);
        image.setImageBitmap(qrCode);
        // Keeps the bitmap's aspect ratio when the view's size is bounded.
        image.setAdjustViewBounds(true);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        image.setVisibility(View.VISIBLE);
        layout.addView(image, params);
    }
}
