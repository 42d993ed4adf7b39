/*
 * Lays out one button per CrewState in a grid inside this TableRow, with two columns in portrait
 * rotations and three in landscape. setList stores the items and the listener and calls update.
 * update creates the inner vertical layout on first use, clears it, and adds buttons through
 * addButton, which starts a new row whenever btnCount reaches a multiple of colCount. finishAdding
 * pads the last row with invisible buttons so every row has the same number of equal-width cells.
 * Each button carries its CrewState as its tag, so the shared listener can tell which state was
 * pressed.
 */
package ru.zenrenix.www.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TableRow;

import java.util.ArrayList;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.R;
import ru.zenrenix.www.misc.CrewState;

public class CrewStateList extends TableRow {
	
	private LinearLayout linearLayout;
	private TableRow currentRow = null;
	/**
	 * Read when buttons are placed but only set in create, so a later rotation needs another
	 * create call to change it.
	 */
	private int colCount = 2;
	/**
	 * Counts padding buttons too; startAdding resets it.
	 */
	private int btnCount = 0;

	private ArrayList<CrewState> items = null;
	private View.OnClickListener onClickListener = null;
	
	public CrewStateList(Context context) {
		super(context);
	}

	public CrewStateList(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setList(ArrayList<CrewState> items, View.OnClickListener listener) {
		this.onClickListener = listener;
		this.items = items;
		update();
	}
	
	private TableRow.LayoutParams getTableRowLayoutParams() {
		TableRow.LayoutParams lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		lp.weight = 1f;
		return lp;
	}
	
	private TableRow.LayoutParams getButtonLayoutParams() {
		TableRow.LayoutParams lp = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.weight = 1f;
		// An 8 dp margin turned into pixels for the current screen density.
		int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, this.getContext().getResources().getDisplayMetrics());
		lp.leftMargin = px;
		lp.rightMargin = px;
		lp.topMargin = px;
		return lp;
	}
	
	/**
	 * Drops every child and the grid; update has to run afterwards to refill it.
	 */
	public void create() {
		setDisplayParams();
		removeAllViews();

		linearLayout = new LinearLayout(getContext());
		linearLayout.setOrientation(LinearLayout.VERTICAL);
		addView(linearLayout, new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	@SuppressWarnings("deprecation")
	private void setDisplayParams() {
		int rotation = Surface.ROTATION_0;
		WindowManager windowManager = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE);
		if (windowManager != null) {
			rotation = windowManager.getDefaultDisplay().getRotation();
		}

	    // Rotations 0 and 180 give two columns, 90 and 270 give three; any other value keeps the
	    // previous count.
	    switch (rotation) {

	    case Surface.ROTATION_0:
	       colCount = 2;
	       break;

	    case Surface.ROTATION_90:
	    	colCount = 3;
	       break;

	    case Surface.ROTATION_180:
	    	colCount = 2;
	       break;

	    case Surface.ROTATION_270:
	    	colCount = 3;
	       break;
	    }		
	}
	
	private void update() {
		if (items == null) {
			return;
		}
		if (linearLayout == null) {
			create();
		}
		
		startAdding();
	
		for (CrewState s : items) {
			SimpleButton button = createButton(s);
			// Each button copies this view's enabled state at the time it is built.
			button.setEnabled(isEnabled());
			if (getContext() != null && getContext().getResources() != null)
				button.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimension(Preferences.getSingleDescriptionTextSize()));
			addButton(button);
		}
		
		finishAdding();
	}
	
    private void startAdding() {
    	// Every update starts with an empty TableRow weighted 10 at the top, and the button rows
    	// follow it.
    	TableRow inLayout = new TableRow(getContext());
    	TableRow.LayoutParams iLp = new TableRow.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    	iLp.weight = 10f;
    	linearLayout.removeAllViews();
    	linearLayout.addView(inLayout, iLp);
    	currentRow = null;
    	btnCount = 0;
	}
	
	// Дополняет последнюю строку невидимыми кнопками до полного числа столбцов
	private void finishAdding() {
		// Example: 5 buttons in 3 columns give delta 2 and one padding button; 4 in 2 columns give
		// delta 0 and none; no items add nothing.
		int delta = btnCount % colCount;
		if (btnCount != 0 && delta % colCount != 0) {
			int len = colCount - (delta % colCount);
			for (int i = 0; i < len; i++) {
				SimpleButton button = createButton(null);
				button.setVisibility(View.INVISIBLE);
				addButton(button);
			}
		}
	}
	
	private void addButton(SimpleButton button) {
		if (btnCount == 0 || btnCount % colCount == 0) {
			addRow();
		}
		currentRow.addView(button, getButtonLayoutParams());
		btnCount++;
	}
	
	private void addRow() {
    	currentRow = new TableRow(getContext());
		linearLayout.addView(currentRow, getTableRowLayoutParams());
	}
	
	private SimpleButton createButton(CrewState crewState) {
		SimpleButton result = new SimpleButton(getContext(), null, R.attr.shape_button);
		result.setBackgroundDrawable(getResources().getDrawable(R.drawable.sel_rounding_button_green));
		// Padding buttons get a null tag and empty text.
		result.setTag(crewState);
		result.setText(crewState != null ? crewState.name : "");
		if (onClickListener != null) {
			result.setOnClickListener(onClickListener);
		}
		return result;
	}
}
