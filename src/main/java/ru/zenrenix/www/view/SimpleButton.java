package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import ru.zenrenix.www.R;

/**
 * Button of the app's shape style. With an AnimLongClickView set and a long-click listener, a
 * press starts the overlay's circle, and the long click fires only when the circle closes
 * (AnimLongClickView calls doLongClick()); releasing earlier cancels it.
 */
public class SimpleButton extends AppCompatButton {
	private AnimLongClickView animView;
	/**
	 * Set by doLongClick, so the release that ends the same press is not taken as a click.
	 */
	private boolean longClickDone;
	/**
	 * Inverted flag, and no initialisers on these two: the super constructor already calls
	 * setPadding, and an initialiser would run after it.
	 */
	private boolean noTopPadding;
	private int requestedTopPadding;

	public SimpleButton(Context context) {
		this(context, null);
	}

	public SimpleButton(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.shape_button);
	}

	public SimpleButton(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * false drops the top padding, so an icon drawn above the text starts at the top edge; true
	 * brings back the top padding last set.
	 */
	public void setFlagTopPadding(boolean flagTopPadding) {
		noTopPadding = !flagTopPadding;
		setPadding(getPaddingLeft(), requestedTopPadding, getPaddingRight(), getPaddingBottom());
	}

	@Override
	public void setPadding(int left, int top, int right, int bottom) {
		requestedTopPadding = top;
		super.setPadding(left, noTopPadding ? 0 : top, right, bottom);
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
