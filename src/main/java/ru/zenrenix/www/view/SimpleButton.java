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
	private final AnimLongClickHelper longClick = new AnimLongClickHelper(this, super::onTouchEvent);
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
