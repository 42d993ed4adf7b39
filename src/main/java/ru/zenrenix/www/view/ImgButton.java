package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageButton;

/**
 * Image button with the same long press as SimpleButton: with an AnimLongClickView set and a
 * long-click listener, the long click fires only when the overlay's circle closes.
 */
public class ImgButton extends AppCompatImageButton {
	private final AnimLongClickHelper longClick = new AnimLongClickHelper(this, super::onTouchEvent);

	public ImgButton(Context context) {
		super(context);
	}

	public ImgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImgButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public void setAnimView(AnimLongClickView animView) {
		longClick.setAnimView(animView);
	}

	/**
	 * Called by AnimLongClickView when the circle has closed.
	 */
	public void doLongClick() {
		longClick.doLongClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return longClick.onTouchEvent(event);
	}
}
