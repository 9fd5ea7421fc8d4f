/*
 * Tracks which one of its Button children is selected, using each child's position as its index. A
 * click on a child whose tag is an Integer selects that index through setSelectedItem. That method
 * clears the selected state on the previous button, sets it on the new one, stores the index and
 * then notifies the listener. selectedIndex starts at -1, meaning nothing is selected yet.
 */
package com.ixsatra.app.ui.foundation;

import com.ixsatra.app.R;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class SegmentedControl extends LinearLayout implements View.OnClickListener {
	protected int selectedIndex = -1;
	protected OnItemSelectedListener itemSelectedListener = null;
		
	public SegmentedControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		new ArrayList<Button>();
	}
	
	/**
	 * Only toggles the view's selected state; any visual change comes from drawables or colours
	 * that react to that state.
	 */
	public void setButtonSelected(Button b, boolean selected) {
		if (selected) {			
			b.setSelected(true);
		} else {
			b.setSelected(false);
		}
	}
	
	public int getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void onClick(View v) {
		// Children with no tag are ignored; a tag that is not an Integer throws ClassCastException
		// here.
		Integer tag = (Integer)v.getTag();
		if (tag != null) {
			setSelectedItem(tag.intValue());
		}
	}
	
	/**
	 * Same guards and listener call as setSelectedItem, but restyles the two buttons by setting
	 * background drawables and text colours instead of toggling the selected state.
	 */
	public void setSelectedItem_old(int index) {
		if (selectedIndex == index) {
			return;
		}
		if (0 <= index && index < getChildCount()) {
			if (0 <= selectedIndex && selectedIndex < getChildCount()) {
				Button b = (Button)getChildAt(selectedIndex);
				b.setBackgroundResource(R.drawable.segment_selected);
				b.setTextColor(Color.WHITE);
			}
			Button b = (Button)getChildAt(index);
			b.setBackgroundResource(R.drawable.segment_unselected);
			b.setTextColor(getResources().getColor(R.color.segment_text));
			selectedIndex = index;
			if (itemSelectedListener != null) {
				itemSelectedListener.onItemSelected(index);
			}
		}
	}
	
	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		itemSelectedListener = listener;
	}
	
	public void setSelectedItem(int index) {
		// Reselecting the current index, or passing one outside 0..childCount-1, does nothing, so
		// the listener only hears real changes. For example, with 3 children, index 3 is dropped
		// and selectedIndex keeps its old value.
		if (selectedIndex == index) {
			return;
		}
		if (0 <= index && index < getChildCount()) {
			if (0 <= selectedIndex && selectedIndex < getChildCount()) {
				setButtonSelected((Button)getChildAt(selectedIndex), false);
			}
			setButtonSelected((Button)getChildAt(index), true);
			selectedIndex = index;
			if (itemSelectedListener != null) {
				itemSelectedListener.onItemSelected(index);
			}
		}
	}
	
	public static interface OnItemSelectedListener {
		void onItemSelected(int index);
	}
}
