/*
 * A placeholder row shown when a contact list is empty. The message depends on isFiltered, and in
 * the filtered case tapping the row broadcasts a ContactPicked event with a null contact.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.ui.ContactsFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;

public class NoContactListCell extends Cell {

	/**
	 * Chooses between the "no contacts with everything" message and the plain "no contacts"
	 * message, and makes the row tappable.
	 */
	public boolean isFiltered;

	public NoContactListCell() {
		super();
	}

	/*implementations*/

	@Override
	public int getLayoutId() {
		return R.layout.cell_empty_contact_list;
	}

	public static class NoContactListCellView extends CellView<NoContactListCell> {

		private TextView emptyText;


		public NoContactListCellView(Cell cell, Context context, ViewGroup group) {
			super(cell, context, group);
		}

		@Override
		protected void onCreateViews() {
			emptyText = (TextView) findView(R.id.cell_no_contact_list_empty_text);
		}

		/**
		 * The text is cleared first and then always overwritten by one of the two string
		 * resources.
		 */
		@Override
		protected void onCellBound() {
			emptyText.setText("");
			if(cell.isFiltered){
				emptyText.setText(R.string.nocontactlist_nocontactswitheverything);
			}else{
				emptyText.setText(R.string.nocontactlist_nocontacts);
			}
			setOnClickListener(new OnClickListener(){
				@Override public void onClick(View v) {

					// In the unfiltered case the click listener is set but does nothing.
					if(cell.isFiltered){
						new ContactsFragment.ContactPicked(null).broadcast();
					}

				}});
		}

	}

}
