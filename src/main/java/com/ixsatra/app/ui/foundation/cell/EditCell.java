package com.ixsatra.app.ui.foundation.cell;

import android.annotation.SuppressLint;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds a cell's text values keyed by view id, detects edits by comparing a hash of those values
 * with a saved snapshot, and carries the values through a Parcel. savedHash is not parcelled, so
 * after restoring it is 0 until saveHash runs.
 */
public abstract class EditCell extends Cell implements Parcelable, EditableCell {
	
	@SuppressLint("UseSparseArrays")
	private Map<Integer, String> textValues = new HashMap<Integer, String>();
	private int savedHash;
	
	/**
	 * Sums the hash codes of the non-blank values with int overflow, so the result ignores order
	 * and blank entries. Swapping texts between two ids, or blanking an empty field, leaves the
	 * hash unchanged.
	 */
	private int computeHash() {
		int hash = 0;
		for(String text : textValues.values()) {
			if(!StringUtils.isBlank(text))
				hash+=text.hashCode();
		}
		return hash;
	}
	
	/**
	 * Call after loading values so that hasChanges reports only later edits.
	 */
	public void saveHash() {
		savedHash = computeHash();
	}

	public String getTextOrNull(int id) {
		return textValues.get(id);
	}
	
	public boolean hasChanges() {
		int hash = computeHash();
		return (savedHash != hash);
	}
	
	
	@Override
	public String getTextOrEmpty(int id) {
		String text = textValues.get(id);
		if(text==null)
			text="";
		return text;
	}
	
	@SuppressWarnings("unchecked")
	protected EditCell(Parcel in) {
		// textValues is already initialised when the body runs, so the parcel entries are read
		// straight into it.
		in.readMap(textValues, EditCell.class.getClassLoader());
	}

	@Override
	public void setText(int id, String text) {
		textValues.put(id, text);
	}

	public EditCell() {
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeMap(textValues);
	}
	
}
