/*
 * Defines a form cell holding one labelled text field, which can be built in code, from a Parcel
 * or from XML styled attributes, and the view that binds that state onto an EditText. The cell's
 * `text` field is the label, while the entered value lives under the R.id.form_description key
 * through setText and getText. On bind, the view applies input type, hint, enabled state, watchers
 * and the counter. After layout it either locks a long text (more than seven lines, when longText
 * is set) so that clicks open EditLongTextFragment, or leaves the field inline-editable with a
 * length filter. Fields whose label equals the sync or auth URL setting string write every change
 * into the app settings.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.ui.EditLongTextFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.ui.foundation.cell.EditCell;
import com.ixsatra.app.utils.ParcelUtils;
import com.ixsatra.app.utils.TextChangeWatcher;

public class FormTextInputCell extends EditCell {
	/**
	 * Passed as the title to the long-text editor when a locked long text is clicked.
	 */
	public String title;
	/**
	 * A value of zero or less installs no length filter and hides the counter. A positive value
	 * caps inline input and is also handed to the counter and the long-text editor.
	 */
	public int maxLength = 0;
	public int minLength = 0;
	/**
	 * Label text shown in labelView and compared with the settings strings in onCellBound; it is
	 * not the field value.
	 */
	public String text = "";
	public String hint = "";
	public boolean selectAllOnFocus = false;
	public boolean editable = true;
	public boolean compact = false;
	public boolean expanded = false;
	public boolean longText = false;
	/**
	 * When non-zero, it is OR-ed into the EditText's existing input type; zero leaves the layout's
	 * type unchanged.
	 */
	public int inputType = 0;
	/**
	 * When set, hasTopDivider follows locked instead of compact.
	 */
	public boolean hasLock = false;
	public boolean locked = false;
	/**
	 * Added to the EditText on every bind.
	 */
	public TextWatcher textWatcher = null;
	public boolean autoLink = false;
	public boolean canUpload = false;
	public boolean uploadRequired = false;
	public boolean autoResizeCell = true;


	@Override
	protected BackState getBackState(){
		return BackState.CONTENT;
	}

	/**
	 * Rebuilds a cell through the Parcel constructor, which must read values in the order
	 * writeToParcel writes them.
	 */
	public static final Parcelable.Creator<EditCell> CREATOR = new Parcelable.Creator<EditCell>() {
		@Override
		public FormTextInputCell createFromParcel(Parcel source) {
			return new FormTextInputCell(source);
		}

		@Override
		public FormTextInputCell[] newArray(int size) {
			return new FormTextInputCell[size];
		}
	};



	/**
	 * Chooses one of four layouts from compact and expanded; for example, compact=true and
	 * expanded=false gives form_text_input_cell_compact.
	 */
	@Override
	public int getLayoutId() {
		if (!compact)
			return expanded ? R.layout.form_text_input_cell_expanded : R.layout.form_text_input_cell;
		else
			return expanded ? R.layout.form_text_input_cell_compact_expanded : R.layout.form_text_input_cell_compact;
	}

	/**
	 * Writes after the superclass state, and the Parcel constructor reads back in exactly this
	 * order, so a new field must be added at the same position in both. title, hasLock, longText,
	 * textWatcher, autoLink and the upload and resize flags are not written, so they take their
	 * field defaults after a restore.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		ParcelUtils.writeInt(dest, this.maxLength);
		ParcelUtils.writeInt(dest, this.minLength);
		ParcelUtils.writeString(dest, this.text);
		ParcelUtils.writeString(dest, this.hint);
		ParcelUtils.writeBoolean(dest, this.selectAllOnFocus);
		ParcelUtils.writeBoolean(dest, this.editable);
		ParcelUtils.writeBoolean(dest, this.compact);
		ParcelUtils.writeBoolean(dest, this.expanded);
		ParcelUtils.writeInt(dest, this.inputType);
		ParcelUtils.writeBoolean(dest, this.locked);
	}

	public FormTextInputCell(Parcel in) {
		super(in);
		this.maxLength = ParcelUtils.readInt(in);
		this.minLength = ParcelUtils.readInt(in);
		this.text = ParcelUtils.readString(in);
		this.hint = ParcelUtils.readString(in);
		this.selectAllOnFocus = ParcelUtils.readBoolean(in);
		this.editable = ParcelUtils.readBoolean(in);
		this.compact = ParcelUtils.readBoolean(in);
		this.expanded = ParcelUtils.readBoolean(in);
		this.inputType = ParcelUtils.readInt(in);
		this.locked = ParcelUtils.readBoolean(in);
	}

	public FormTextInputCell() {
		super();
	}

	/**
	 * Indices are positions in the R.styleable.FormTextInputCellView array read by
	 * createCellFromAttributes, and absent attributes fall back to the given defaults. text
	 * becomes "" when its attribute is missing, while hint can stay null.
	 */
	public FormTextInputCell(TypedArray a) {
		super();
		this.maxLength = a.getInt(10, 0);
		this.minLength = a.getInt(7, 0);
		this.text = a.getString(5) != null ? a.getString(5) : "";
		this.hint = a.getString(4);
		this.selectAllOnFocus = a.getBoolean(9, false);
		this.editable = a.getBoolean(0, true);
		this.compact = a.getBoolean(8, false);
		this.expanded = a.getBoolean(11, false);
		this.inputType = a.getInt(1, 0);
		this.hasLock = a.getBoolean(3, false);
		this.locked = a.getBoolean(3, false);
	}

	/**
	 * Reads the value stored under R.id.form_description, the same key that setText writes and
	 * that onCellBound shows in the EditText.
	 */
	public String getText() {
		return getTextOrNull(R.id.form_description);
	}

	/**
	 * Stores the field value, not the label; the label comes from text.
	 */
	public void setText(String value) {
		setText(R.id.form_description, value);
	}


	public static class FormTextInputCellView extends CellView<FormTextInputCell> {
		private TextView labelView;
		private EditText editText;
		private TextView counterView;
		private TextView clearButton;

		// Makes the field ignore key input and long presses while it stays clickable
		private static void lockEditText(EditText editText) {
			editText.setFocusable(false);
			// Every key handler reports the event as consumed and the input type is 0, so no key
			// changes the text.
			editText.setKeyListener(new KeyListener() {
				@Override
				public int getInputType() {
					return 0;
				}

                @Override
                public boolean onKeyDown(View view, Editable text, int keyCode,
                        KeyEvent event) {
                    return true;
                }

                @Override
                public boolean onKeyUp(View view, Editable text, int keyCode, KeyEvent event) {
                    return true;
                }

                @Override
                public boolean onKeyOther(View view, Editable text, KeyEvent event) {
                    return true;
                }

                @Override
                public void clearMetaKeyState(View view, Editable content, int states) {
                }
			});
			// Consuming the long click suppresses the default long-press handling on the field.
			editText.setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
		}

		/**
		 * This must be static because it runs inside the argument to the superclass constructor,
		 * before the instance exists. The TypedArray is recycled only after the cell has copied
		 * its values.
		 */
		private static FormTextInputCell createCellFromAttributes(Context context, AttributeSet attrs, int defStyle) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FormTextInputCellView, defStyle, 0);
			FormTextInputCell cell = new FormTextInputCell(a);
			a.recycle();
			return cell;
		}

		public FormTextInputCellView(Cell cell, Context context, ViewGroup parent) {
			super(cell, context, parent);
		}

        /**
         * Used when the view is inflated from XML; the cell is built from the view's attributes.
         */
        public FormTextInputCellView(Context context, AttributeSet attrs, int defStyle) {
            super(createCellFromAttributes(context, attrs, defStyle), context, attrs, defStyle);
        }

        public FormTextInputCellView(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

		@Override
		protected void onCreateViews() {
			// Only clearButton is null-checked later, so the other three ids must exist in every
			// layout that getLayoutId can return.
			labelView = (TextView) findView(R.id.form_title);
			editText = (EditText) findView(R.id.form_description);
			counterView = (TextView) findView(R.id.form_text_input_cell_information);
			clearButton = (TextView) findView(R.id.form_clear_cell);
		}

		/**
		 * With hasLock, the divider shows only while the cell is unlocked; otherwise it shows for
		 * non-compact cells. For example, hasLock=false and compact=true gives no divider.
		 */
		@Override
		protected boolean hasTopDivider() {
			if(cell.hasLock) {
				return !cell.locked;
			} else {
				return !cell.compact;
			}
		}

		@Override
		protected void onCellBound() {
			// With autoLink, the links in the text (web, e-mail, phone) are marked as it is set.
			editText.setAutoLinkMask(cell.autoLink ? Linkify.ALL : 0);
			// Shows the stored field value, or an empty string when none is stored, not the label.
			editText.setText(this.cell.getTextOrEmpty(R.id.form_description));
			editText.setHint(cell.hint);
			if(cell.inputType != 0) {
				editText.setInputType(editText.getInputType() | cell.inputType);
			}
			if(clearButton != null) {
				// Hidden by default; only a locked, non-editable long text makes it visible.
				clearButton.setVisibility(View.INVISIBLE);
			}
			if(cell.textWatcher != null) {
				// addTextChangedListener adds a listener rather than replacing an earlier one.
				editText.addTextChangedListener(cell.textWatcher);
			}
			editText.setBackgroundResource(R.drawable.form_text_input_background);
			editText.setEnabled(cell.editable);

			// The line count is only known once the text has been laid out
			editText.post(new Runnable() {
				@Override
				public void run() {

					// Long texts are opened in a separate editor instead of being edited inline
					if (cell.longText &&
							editText.getLineCount() > 7) {
						lockEditText(editText);
						View.OnClickListener openOnClickListener = new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Reads the current value at click time, not at bind time, and
								// passes it with the label, maxLength, title and editable flag.
								new EditLongTextFragment.LongTextEdit(cell.getTextOrEmpty(R.id.form_description), cell.text, cell.maxLength, cell.title, cell.editable).broadcast();
							}
						};
						editText.setOnClickListener(openOnClickListener);
						labelView.setOnClickListener(openOnClickListener);
						// A read-only long text is re-enabled so that clicks still reach the
						// opener; the disabled background and the clear button keep its read-only
						// look.
						if (!cell.editable) {
							editText.setEnabled(true);
							editText.setBackgroundResource(R.drawable.form_text_input_background_disabled);
							if (clearButton != null) {
								clearButton.setVisibility(View.VISIBLE);
								clearButton.setOnClickListener(openOnClickListener);
							}
						}
					} else {
						// In the inline case, unlimited lines and no ellipsis let the whole text
						// wrap.
						editText.setMaxLines(Integer.MAX_VALUE);
						editText.setEllipsize(null);
						if (cell.maxLength > 0) {
							// setFilters replaces all filters with this single cap; with maxLength
							// 0 the existing filters stay.
							InputFilter[] fArray = new InputFilter[1];
							fArray[0] = new InputFilter.LengthFilter(cell.maxLength);
							editText.setFilters(fArray);
						}
						editText.setSelectAllOnFocus(cell.selectAllOnFocus);
					}
				}
			});
			// The counter watcher is attached only to editable fields.
			if(cell.editable)
				TextChangeWatcher.attachWithCounter(editText, cell, counterView,cell.maxLength);

			// For example, an editable field with maxLength 0 still gets the watcher, but its
			// counter is hidden.
			if(!cell.editable || cell.maxLength < 1) {
				counterView.setVisibility(View.INVISIBLE);
			}
			labelView.setText(cell.text);
			// Sync URL setting: store the value as it is typed
			if(cell.text.equals(getResources().getString(R.string.settings_sync_url))){
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					@Override
					public void afterTextChanged(Editable s) { FAApplication.getSettings().setSyncUrl(editText.getText().toString()); }
				});
			}
			// Auth URL setting: store the value as it is typed
			if(cell.text.equals(getResources().getString(R.string.settings_auth_url))){
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) { }
					@Override
					public void afterTextChanged(Editable s) { FAApplication.getSettings().setAuthUrl(editText.getText().toString()); }
				});
			}
		}
	}
}
