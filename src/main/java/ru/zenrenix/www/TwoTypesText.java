/*
 * Builds one Spannable from main and detail parts, in call order, on a shared builder, and
 * getSpannable returns a copy. Main parts are bold only when the constructor asked for it. Each
 * detail part starts a new line and is drawn at 85% size in the gray colour resource.
 */
package ru.zenrenix.www;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import androidx.core.content.ContextCompat;

/**
 * Text of two kinds: "second" is the main text, "first" the smaller grey details.
 */
public class TwoTypesText {
    private final Context context;
    private final boolean boldSecond;
    private final SpannableStringBuilder builder = new SpannableStringBuilder();

    public TwoTypesText(Context context) {
        this(context, false);
    }

    /** boldSecond: the main text is bold. */
    public TwoTypesText(Context context, boolean boldSecond) {
        this.context = context;
        this.boldSecond = boldSecond;
    }

    public TwoTypesText addSecond(int resId) {
        return addSecond(context.getString(resId));
    }

    public TwoTypesText addSecond(String text) {
        // A null main text adds nothing at all, whereas a null detail still adds its line break.
        if (text == null) return this;
        final int start = builder.length();
        builder.append(text);
        // Only the range just appended becomes bold, and the exclusive flags stop the bold
        // spreading to later text.
        if (boldSecond)
            builder.setSpan(new StyleSpan(Typeface.BOLD), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    /** A line break, then the text in the details style. */
    public TwoTypesText addFirstWithOneCarryInStart(String text) {
        // The break is appended before start is taken, so it keeps normal size and colour. It is
        // added even when the text is null or empty.
        builder.append("\n");
        final int start = builder.length();
        builder.append(text == null ? "" : text);
        builder.setSpan(new RelativeSizeSpan(0.85f), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size and colour spans cover the same range and apply together; the colour is read
        // from resources on each call.
        builder.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.gray)), start, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return this;
    }

    public Spannable getSpannable() {
        return new SpannableStringBuilder(builder);
    }
}
