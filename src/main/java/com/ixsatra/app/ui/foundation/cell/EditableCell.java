package com.ixsatra.app.ui.foundation.cell;

/**
 * Text values of a cell keyed by an int id; a missing value reads back as an empty string.
 */
public interface EditableCell {
	
	String getTextOrEmpty(int id);
	void setText(int id, String text);

}
