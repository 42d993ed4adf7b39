/*
 * Chained calls all append to one SpannableStringBuilder, and getSpannable hands out a copy, so
 * later appends do not change a Spannable already returned.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

/**
 * Chainable builder of a styled text: plain parts, line breaks and smaller parts.
 */
public class TextEditor {
    private final Context context;
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public TextEditor(Context context) {
        this.context = context;
    }

    public TextEditor append(String text) {
        // A null text appends nothing and still returns this, so the chain goes on.
        builder.append(text == null ? "" : text);
        return this;
    }

    public TextEditor append(int resId) {
        return append(context.getString(resId));
    }

    public TextEditor br() {
        builder.append("\n");
        return this;
    }

    public TextEditor appendSmall(String text) {
        final int start = builder.length();
        builder.append(text == null ? "" : text);
        // The span covers only the text just added. For example, after "5 " an appendSmall("km")
        // spans offsets 2 to 4, and the exclusive flags keep later appends out of it.
        builder.setSpan(new RelativeSizeSpan(0.8f), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public Spannable getSpannable() {
        return new SpannableStringBuilder(builder);
    }
}
