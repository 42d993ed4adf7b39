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
	private AnimLongClickView animView;
	/**
	 * Set by doLongClick, so the release that ends the same press is not taken as a click.
	 */
	private boolean longClickDone;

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
		this.animView = animView;
	}

	/**
	 * Called by AnimLongClickView when the circle has closed.
	 */
	public void doLongClick() {
		longClickDone = true;
		performLongClick();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (animView == null || !hasOnLongClickListeners() || !isEnabled())
			return super.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The platform's own long press stays off: the long click comes from the
				// animation only.
				setLongClickable(false);
				longClickDone = false;
				animView.start(event.getRawX(), event.getRawY(), this);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				animView.cancel();
				if (longClickDone) {
					longClickDone = false;
					// Ends the press without a click.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					super.onTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				break;
		}
		super.onTouchEvent(event);
		return true;
	}
}
