/*
 * Pairs each cell model with a view class nested inside it, found by reflection when the cell is
 * constructed. createView builds that view through its (Cell, Context, ViewGroup) constructor and
 * binds it. Binding swaps in the new cell, adds the shadow and divider decorations once, applies
 * dual-pane margins and the background chosen by BackState, then calls the subclass hook.
 * Inflation and binding can run with the screen width temporarily replaced by the width of the
 * cell's fragment, so width-dependent resources follow the fragment rather than the screen. The
 * bound flag and boundVersion on each cell are shared with the list adapter to decide when a
 * recycled view must be rebound.
 */
package com.ixsatra.app.ui.foundation.cell;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ScaleDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import com.ixsatra.app.R;
import com.ixsatra.app.intents.FAINTENT;
import com.ixsatra.app.ui.foundation.FAActivity;
import com.ixsatra.app.ui.foundation.FADualPaneActivity;
import com.ixsatra.app.ui.foundation.FAFragment;
import com.ixsatra.app.utils.ActivityHelper;
import com.ixsatra.app.utils.CrashReporting;
import com.ixsatra.app.utils.TextChangeWatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Cell is the basic building block of cell lists.
 * Each subclass declares a static CellView subclass that inflates and binds it.
 */
public abstract class Cell {
	
	/**
	 * Each value picks a background in bindCell; NONE leaves the background untouched.
	 */
	public enum BackState { NONE, CLICKABLE, SELECTED, CONTENT, HEADER, HEADER_GLOSSY, TIP,DARK };
	
	/**
	 * Must be declared inside its Cell class: resolveCellClass uses the declaring class, and the
	 * Cell constructor scans its own nested classes to find this view.
	 */
	public static abstract class CellView<CellClass extends Cell> extends RelativeLayout {
			
		protected CellClass cell;
		
		private Class<Cell> cellClass = null;
		private View contentView;
		
		/**
		 * Set to false after the first bind, so rebinding a recycled view does not stack extra
		 * shadows or dividers.
		 */
		private boolean decorationsPending = true;
		
		/**
		 * Only whether reinflateHack is null matters: null inflates the layout directly, while
		 * non-null inflates it into this view under the cell-width override.
		 */
		private CellView(ViewGroup reinflateHack, Cell cell, Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			resolveCellClass(); 
			if (cell == null) {
				// Reached when the view is built without a cell, for instance from XML; this needs
				// the declaring Cell class to be creatable through a no-argument constructor.
				cell = createDefaultCell();
			}
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (reinflateHack == null) {
				// The parent is passed only so the layout's own layout params are generated; those
				// params are then copied onto this view before the layout is added.
				ViewGroup base = (ViewGroup)inflater.inflate(cell.getLayoutId(), this, false);
				this.setLayoutParams(base.getLayoutParams());
				this.addView(base);
				this.contentView = base;
				// Layout previews have no adapter to bind the cell, so the view binds itself.
				if (isInEditMode()) {
					bind(cell);		
				}
			} else {
				inflateCellLayout(cell, inflater, this);
				this.contentView = this.getChildAt(0);
			}
		}
		
		public CellView(Cell cell, Context context, AttributeSet attrs, int defStyle) {
			this(null, cell, context, attrs, defStyle);
		}
		
		protected CellView(Cell cell, Context context, ViewGroup reinflateHack) { 
			this(reinflateHack, cell, context, null, 0);
		}

		static void inflateBaseOf(CellView cellView) {
			cellView.inflateBaseLayout();
		}
		
		static void bindCellOf(CellView cellView, Cell cell) {
			cellView.bindCell(cell);
		}
		
		/**
		 * Fallback used when binding throws: every child is removed and replaced with the error
		 * layout.
		 */
		private void inflateBaseLayout() {
			try {
				removeAllViews();
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				View base = inflater.inflate(R.layout.cell_error_view, this, false);
				addView(base);
			} catch (Exception e) {
				CrashReporting.recordException(e);
			}
		}
		
		@SuppressWarnings("unchecked")
		private void bindCell(Cell cell) {			
			// The previous cell is unbound and its boundVersion reset to 0, so the adapter rebinds
			// that cell the next time it is shown, because its dataVersion is always greater than
			// 0.
			if (this.cell != null) {
				onUnbind();
				Cell.setBound(this.cell, false);
				this.cell.boundVersion = 0L;
			}
			
			this.cell = (CellClass) cell;
			Cell.setBound(cell, true);
			
			int cvBaseId = contentView.getId();
			if (cvBaseId == View.NO_ID) {
				/* The decorations below align to the content view, so it needs an id */
				cvBaseId = -2;
				contentView.setId(cvBaseId);
			}
			
			// Margins apply only when the fragment belongs to an FADualPaneActivity and the
			// fragment's view sits directly in the right-hand container.
			if (hasDualPaneMargins()) {
				FAFragment fragment = getParentFragmentIKnowWhatImDoing();
				if(fragment!=null){
					if (fragment.getFaActivity() instanceof FADualPaneActivity){
						View dualPane = (View) fragment.getView().getParent();
						if (dualPane.getId() == R.id.fragment_container_right){
							Resources res = getResources();
							final LayoutParams lp = new RelativeLayout.LayoutParams(contentView.getLayoutParams());
							lp.setMargins(res.getDimensionPixelSize(R.dimen.cell_dual_pane_margin_left), 0,
									res.getDimensionPixelSize(R.dimen.cell_dual_pane_margin_right), 0);
							contentView.setLayoutParams(lp);
						}
					}
				}
			}
			
			if (decorationsPending) {
				LayoutInflater inflater = (LayoutInflater)getContext().getSystemService
						(Context.LAYOUT_INFLATER_SERVICE);
				if (hasHeader()) {
					View view = inflater.inflate(R.layout.cell_border_inset_shadow_top_view, this, false);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getLayoutParams());
					lp.addRule(RelativeLayout.ALIGN_TOP, cvBaseId);
					view.setLayoutParams(lp);
					addView(view);
				}
				if (hasFooter()) {
					View view = inflater.inflate(R.layout.cell_border_inset_shadow_bottom_view, this, false);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getLayoutParams());
					lp.addRule(RelativeLayout.ALIGN_BOTTOM, cvBaseId);
					view.setLayoutParams(lp);
					addView(view);
				}
				if (hasTopDivider()) {
					View view = inflater.inflate(R.layout.bottom_separator_view, this, false);
					RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(view.getLayoutParams());
					lp.addRule(RelativeLayout.ALIGN_TOP, cvBaseId);
					view.setLayoutParams(lp);
					// Inserted at index 0 so the divider is drawn beneath the content and the
					// other decorations.
					addView(view, 0);
				}
				// onCreateViews runs once per view, after the decorations and before the first
				// onCellBound.
				onCreateViews();
				decorationsPending = false;
			}
			switch (this.cell.getBackState()) {
			case CLICKABLE:
				// super is used because this class redirects setBackgroundResource and
				// setBackgroundColor to the content view; here the whole cell, decorations
				// included, gets the background.
				super.setBackgroundResource(R.drawable.cell_clickable_background); 
				break;
			case SELECTED:
				super.setBackgroundResource(R.drawable.cell_selected_background);
				break;
			case CONTENT:
				super.setBackgroundColor(getResources().getColor(R.color.cell_content_background));
				break;
			case HEADER:
				super.setBackgroundResource(R.drawable.cell_header_background);
				break;
			case HEADER_GLOSSY:
				LayerDrawable layer = (LayerDrawable)getResources().getDrawable(R.drawable.cell_header_glossy);
				// mutate keeps the level changes below from affecting other users of the same
				// drawable resource.
				layer.mutate();
				ScaleDrawable scale = (ScaleDrawable)layer.getDrawable(0);
				scale.setLevel(1);
				scale = (ScaleDrawable)layer.getDrawable(1);
				scale.setLevel(1);
				setViewBackground(this, layer);
				break;
			case TIP:
				super.setBackgroundColor(getResources().getColor(R.color.cell_tip_background));
				break;
			case DARK:
				super.setBackgroundColor(getResources().getColor(R.color.cell_dark_background));
			default:
				break;
			}
			// Previews call onPreviewBind instead of onCellBound.
			if (isInEditMode()) {
				onPreviewBind();
			} else {
				onCellBound();			
			}
		}
		
		private static void setViewBackground(View view, Drawable drawable) {
			view.setBackground(drawable);
		}
		
		@SuppressWarnings("unchecked")
		private void resolveCellClass() {
			this.cellClass = (Class)getClass().getDeclaringClass();
		}
		
		private Cell createDefaultCell() {
			try {
				return cellClass.newInstance();
			} catch (InstantiationException e) {
				CrashReporting.recordException(e);
			} catch (IllegalAccessException e) {
				CrashReporting.recordException(e);
			}
			return null;
		}
		
		/**
		 * Tolerates a null view, so callers can pass views that are absent from a given layout.
		 */
		static public void setViewVisibility(View view, int filler) {
			if (view== null)
				return;
			view.setVisibility(filler);
		} 
		
	    private void inflateCellLayout(
	    		final Cell cell, final LayoutInflater inflater, final ViewGroup group) {
	    	
	    	new WidthScopedAction() {
				@Override
				protected void apply(Resources resources) {
					// The layout is fetched through resources that may carry the overridden width,
					// so width-qualified layout variants are chosen by the cell's width.
					XmlResourceParser xml = resources.getLayout(cell.getLayoutId());
					inflater.inflate(xml, group);					
				}	    	
	    	}.runWithCellWidth(cell);
	    }
	    
	    protected abstract void onCellBound();
		protected abstract void onCreateViews();
		
		/**
		 * Called when the view leaves the window and by the adapter before it rebinds a recycled
		 * view, so text watchers of an edit cell are detached before the view serves another cell.
		 */
		protected void releaseWatchers() {
			if (cell instanceof EditCell) {
				TextChangeWatcher.detach((EditCell)cell);
			}
		}

		protected void onPreviewBind() {
		}

		protected void onUnbind() {
		}
		
		/**
		 * Any exception during binding is recorded and the view falls back to the error layout
		 * instead of propagating it to the list.
		 */
		public void bind(final Cell cell) {
			new WidthScopedAction() {
				@Override
				protected void apply(Resources resources) {
					try {
						bindCellOf(CellView.this, cell);
					} catch (Exception e) {
						CrashReporting.recordException(e);
						inflateBaseOf(CellView.this);
					}
				}
			}.runWithCellWidth(cell);
		}
		
		/**
		 * Defaults are: no header shadow, no footer shadow, a top divider, and dual-pane margins;
		 * subclasses override these to change the decorations.
		 */
		protected boolean hasHeader() {
			return false;
		}
		
		protected boolean hasFooter() {
			return false;
		}
		
		protected boolean hasTopDivider() {
			return true;
		}
		
		protected boolean hasDualPaneMargins() {
			return true;
		}

		public <T extends View> T findView(int id) {
			return findViewById(id);
		}

		public CellClass getCell() {
			return cell;
		}
		
		/**
		 * Redirected to the content view, so subclass calls colour only the inflated layout and
		 * leave the decorations alone.
		 */
		@Override
		public void setBackgroundColor(int color) {
			contentView.setBackgroundColor(color);
		}
		
		@Override
		public void setBackgroundResource(int id) {
			contentView.setBackgroundResource(id);
		}
		
		/**
		 * For internal use by cell views.
		 */
		public FAActivity getParentActivityIKnowWhatImDoing() {
			return Cell.getCellActivity(cell);
		}
		
		/**
		 * For internal use by cell views.
		 */
		public FAFragment getParentFragmentIKnowWhatImDoing() {
			return Cell.getCellFragment(cell);
		}
		
		public <T extends View> T findViewIn(View source, int id) {
			return source.findViewById(id);
		}
		
		public <T extends FAINTENT> void attachIntentTo(View source, T intent) {
			FAINTENT.bindClick(source, intent);
		}
		
		public <T extends FAINTENT> void attachIntent(T intent) {
			FAINTENT.bindClick(this, intent);
		}
		
		@Override
		protected void onDetachedFromWindow() {
			releaseWatchers();
			super.onDetachedFromWindow();
		}
		
		@Override
		protected void onFinishInflate() {
			// When inflated from XML in a preview, binds the default cell created by the
			// constructor.
			if (this.isInEditMode()) {
				bind(cell);
			}
			super.onFinishInflate();
		}
		
		protected void focusEditText(final EditText editText) {
			editText.clearFocus();
			// Focus is cleared first, then requested again on a later pass of the UI thread, so
			// the keyboard is shown after pending layout has run.
			editText.post(new Runnable(){
				@Override
				public void run() {
					editText.requestFocus();
					ActivityHelper.showKeyboard(getContext(), editText);
				}});
		}
		
		private abstract class WidthScopedAction {
			
			
			public void runWithCellWidth(Cell cell) {
				
				// Example: cell width 900 px at density 3.0 gives screenWidthDp 300 and
				// widthPixels 900 while apply runs. The original values are restored in finally,
				// even when apply throws.
				if (!cell.overrideScreenWidth) {
					apply(getResources());
				} else {
					Resources resources = getResources();
					Configuration config = resources.getConfiguration();
					DisplayMetrics metrics = resources.getDisplayMetrics();

					int originalDp = config.screenWidthDp;
					config.screenWidthDp = (int)(Cell.getCellWidth(cell) / metrics.density);
					int originalPx = metrics.widthPixels;
					metrics.widthPixels = Cell.getCellWidth(cell);

					resources.updateConfiguration(config, metrics);
					try {
						apply(resources);
					} finally {
						config.screenWidthDp = originalDp;
						metrics.widthPixels = originalPx;
						resources.updateConfiguration(config, metrics);
					}
				}
				
				
			}
			
			protected abstract void apply(Resources resources);
			
		}
		
	}


	/**
	 * Also compared by the adapter to decide whether a recycled view can be reused.
	 */
	public abstract int getLayoutId();
	
	/**
	 * Binding version
	 */
	public long boundVersion = 0;
	
	/**
	 * If true, the cell's layout will be inflated with a custom screen width
	 * representing the width of the parent fragment
	 */
	public boolean overrideScreenWidth = true;
	
	/**
	 * You can put whatever you want in here.
	 */
	public Object tag;
	
	/**
	 * Set by attach; they give the views their hosting activity and fragment and the fragment's
	 * width.
	 */
	private FAActivity activity;
	private FAFragment fragment;
	private Class<CellView<Cell>> cellViewClass = null;
	private Constructor<CellView<Cell>> cellViewConstructor = null;
	
	private int index;
	private boolean bound;
	
	private BackState backState = BackState.CLICKABLE;
	
	/**
	 * Uses the first nested CellView subclass, which must have a public (Cell, Context, ViewGroup)
	 * constructor or a RuntimeException is thrown. If there is no nested subclass, both reflection
	 * fields stay null.
	 */
	@SuppressWarnings("unchecked")
	public Cell() {
		Class<?>[] clazzes = this.getClass().getDeclaredClasses();
		for (Class<?> clazz : clazzes) {
			/* Use the first nested CellView subclass */
			if (CellView.class.isAssignableFrom(clazz)) {
				cellViewClass = (Class<CellView<Cell>>)clazz;
				try {
					this.cellViewConstructor = cellViewClass.getConstructor
							(Cell.class, Context.class, ViewGroup.class);
				} catch (NoSuchMethodException e) {
					throw new RuntimeException(cellViewClass + " must define a static subclass of CellView<"
							+ this.getClass().getSimpleName() + ">");
				}
				break;
			}
		}
	}
	
	/**
	 * Width in pixels used for the width override; it falls back to 100 until attach supplies a
	 * fragment.
	 */
	private int getAvailableWidth() {
		if (fragment == null) {
			return 100;
		}
		return fragment.getLayoutWidth();
		
	}
	
	private FAFragment getFragment() {
		return fragment;
	}
	
	/**
	 * Should run before createView, because the width override and the dual-pane margins read the
	 * fragment.
	 */
	public void attach(FAActivity activity, FAFragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}
	
	/**
	 * The adapter returns this index as the view type.
	 */
	public void setIndex(int index) {
		this.index = index;
	}
	
	protected BackState getBackState() {
		return backState;
	}
	
	public int getIndex() {
		return index;
	}
	
	public boolean isBound() {
		return bound;
	}
	
	/**
	 * Creates and binds the view for this cell.
	 * @return the bound view, or null if it could not be created
	 */
	public CellView<Cell> createView(Context context, ViewGroup group) {
		// Passing a non-null group selects the width-overridden inflation path; a null group falls
		// through to direct inflation. Returns null if the reflective construction fails.
		CellView<Cell> view = null;
		boolean success = false;
		try {
			view = cellViewConstructor.newInstance(this, context, group);
			view.bind(this);
			success = true;
		} catch (IllegalArgumentException e) {
			CrashReporting.recordException(e);
		} catch (SecurityException e) {
			CrashReporting.recordException(e);
		} catch (InstantiationException e) {
			CrashReporting.recordException(e);
		} catch (IllegalAccessException e) {
			CrashReporting.recordException(e);
		} catch (InvocationTargetException e) {
			CrashReporting.recordException(e);
		}
		if (!success) {
			Log.w("processCells", "Cannot instantiate Cell " + cellViewClass.getCanonicalName() + "!");
		}
		return view;
	}
	
	/**
	 * Static accessors let the nested view read and write this cell's private state.
	 */
	static FAActivity getCellActivity(Cell cell) {
		return cell.activity;
	}
	
	static void setBound(Cell cell, boolean bound) {
		cell.bound = bound;
	}
	
	static FAFragment getCellFragment(Cell cell) {
		return cell.getFragment();
	}
	
	static int getCellWidth(Cell cell) {
		return cell.getAvailableWidth();
	}
	
}
