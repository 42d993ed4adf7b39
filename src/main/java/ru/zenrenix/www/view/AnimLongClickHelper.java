package ru.zenrenix.www.view;

import android.view.MotionEvent;
import android.view.View;

/**
 * The press-and-hold handling of SimpleButton and ImgButton. With an AnimLongClickView set and a
 * long-click listener, a press starts the overlay's circle, and the long click fires only when the
 * circle closes (AnimLongClickView calls the button's doLongClick()); releasing earlier cancels it.
 */
class AnimLongClickHelper {
	/**
	 * The button's own super.onTouchEvent.
	 */
	interface SuperTouch {
		boolean onTouchEvent(MotionEvent event);
	}

	private final View button;
	private final SuperTouch superTouch;
	private AnimLongClickView animView;
	/**
	 * Set by doLongClick, so the release that ends the same press is not taken as a click.
	 */
	private boolean longClickDone;

	AnimLongClickHelper(View button, SuperTouch superTouch) {
		this.button = button;
		this.superTouch = superTouch;
	}

	void setAnimView(AnimLongClickView animView) {
		this.animView = animView;
	}

	void doLongClick() {
		longClickDone = true;
		button.performLongClick();
	}

	boolean onTouchEvent(MotionEvent event) {
		if (animView == null || !button.hasOnLongClickListeners() || !button.isEnabled())
			return superTouch.onTouchEvent(event);

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// The platform's own long press stays off: the long click comes from the
				// animation only.
				button.setLongClickable(false);
				longClickDone = false;
				animView.start(event.getRawX(), event.getRawY(), button);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				animView.cancel();
				if (longClickDone) {
					longClickDone = false;
					// Ends the press without a click.
					MotionEvent cancel = MotionEvent.obtain(event);
					cancel.setAction(MotionEvent.ACTION_CANCEL);
					superTouch.onTouchEvent(cancel);
					cancel.recycle();
					return true;
				}
				break;
		}
		superTouch.onTouchEvent(event);
		return true;
	}
}
