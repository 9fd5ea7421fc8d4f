/*
 * Shows a summary card for the tasks of the currently selected time slot: how many there are, how
 * many are mandatory and done, and how many products and attachments they carry. The constructor
 * inflates the layout and calls refreshTasks at once, so the counts are there from creation, and
 * refreshTasks can be called again after the shared Selected state changes. refreshTasks walks the
 * slot's accomplished list once to gather every count, then writes each view and switches the card
 * between a completed look and a normal look. Most views are found afresh through the card view,
 * while findCachedView keeps views looked up on the card itself in viewCache.
 */
package com.ixsatra.app.jobs;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.Selected;
import com.ixsatra.app.data.interfaces.IResultIterator;
import com.ixsatra.app.data.models.Accomplished;
import com.ixsatra.app.data.models.Bind;
import com.ixsatra.app.data.models.Model;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.data.models.TimeSlot;
import com.ixsatra.app.data.stores.BindStoreFactory;
import com.ixsatra.app.utils.Attachments;
import com.ixsatra.app.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;

public final class JobOverviewCardTasks extends JobOverviewCardBase {
   /**
    * Maps a view id to the View found for it; created on first use by findCachedView and kept for
    * the life of this card.
    */
   private HashMap viewCache;

   public JobOverviewCardTasks(Context context, AttributeSet attrs) {
      super(context, attrs);
      this.initView(context);
   }

   @Override
   public CardId getCardId() {
      return CardId.CARD_TASKS;
   }

   /**
    * Must run before refreshTasks, since every lookup there goes through the card view set here;
    * the base class's click listener is attached only when getCardView() returns a view.
    */
   public void initView(Context context) {
      this.setCardView(RelativeLayout.inflate(context, R.layout.job_overview_card_tasks, this));
      View cardView = this.getCardView();
      if (cardView != null) {
         cardView.setOnClickListener(this.getOnClickListener());
      }

      this.refreshTasks();
   }

   /**
    * Gathers four counts in one pass over the accomplished items, then pushes them into the card.
    * Example: three items, one mandatory, two done, four bound products and one attachment give 66
    * on the progress bar, a visible mandatory icon and label, and enabled colours on the complete,
    * products and attachments rows. The card keeps its normal look because two of three is not
    * all. An empty list gives zeros, disabled colours and the normal look.
    */
   public void refreshTasks() {
      TimeSlot timeSlot = Selected.selectedTimeSlot;
      List<Accomplished> accomplishedList;
      if (timeSlot != null) {
         accomplishedList = timeSlot.getAccomplishedList();
      } else {
         accomplishedList = null;
      }

      // With no time slot or no list, CollectionsKt.emptyList() stands in so the loop and the size calls below never
      // see null.
      if (accomplishedList == null) {
         accomplishedList = CollectionsKt.emptyList();
      }

      int total = accomplishedList.size();
      Iterator<Accomplished> iterator = accomplishedList.iterator();
      int mandatoryCount = 0;
      int doneCount = 0;
      int productCount = 0;
      int attachmentCount = 0;

      while (iterator.hasNext()) {
         Accomplished accomplished = iterator.next();
         // An item with a null task is not counted as mandatory but still counts toward the total,
         // done, products and attachments.
         Task task = accomplished.getTask();
         if (task != null && task.isMandatory()) {
            mandatoryCount++;
         }

         if (accomplished.isDone()) {
            doneCount++;
         }

         // Count the products bound to this task
         ArrayList products = new ArrayList();
         // The bind store is chosen by the selected job's isDirty() flag, read again for each
         // item; a null job counts as not dirty.
         Model job = Selected.selectedJob;
         boolean dirty;
         if (job != null && job.isDirty()) {
            dirty = true;
         } else {
            dirty = false;
         }

         IResultIterator<Bind> binds = BindStoreFactory.createBindStore(dirty).getBindsForItem(accomplished.getUuid());

         while (binds.hasNext()) {
            Bind bind = binds.next();
            products.add(bind.getProductRef());
         }

         // Each item's bind iterator is closed once drained, before the next item opens its own.
         binds.close();
         // Product refs are gathered only to be counted; the list is cleared once its size has
         // been added.
         productCount += products.size();
         products.clear();
         attachmentCount += Attachments.getAttachmentsFor(accomplished).size();
      }

      View cardView = this.getCardView();
      ProgressBar progressBar;
      if (cardView != null) {
         progressBar = (ProgressBar)cardView.findViewById(R.id.accomplished_list_progress_bar);
      } else {
         progressBar = null;
      }

      if (progressBar != null) {
         // Integer percentage of done items, rounded down: 2 of 3 gives 200 / 3 = 66. An empty
         // list gives 0 rather than dividing by zero.
         progressBar.setProgress(total > 0 ? doneCount * 100 / total : 0);
      }

      cardView = this.getCardView();
      TextView totalView;
      if (cardView != null) {
         totalView = (TextView)cardView.findViewById(R.id.job_overview_card_tasks_total_view);
      } else {
         totalView = null;
      }

      if (totalView != null) {
         String format = this.getContext().getString(R.string.job_overview_tasks_total_format);
         // The one-element array supplies the varargs for the single placeholder in the total
         // format.
         String text = String.format(format, Arrays.copyOf(new Object[]{accomplishedList.size()}, 1));
         totalView.setText(text);
      }

      cardView = this.getCardView();
      if (cardView != null) {
         TextView mandatoryView = (TextView)cardView.findViewById(2131430228);
         if (mandatoryView != null) {
            String format = this.getContext().getString(R.string.job_overview_tasks_format);
            String text = String.format(format, Arrays.copyOf(new Object[]{mandatoryCount}, 1));
            mandatoryView.setText(text);
         }
      }

      // Icon and label are shown only when at least one task is mandatory and are set back
      // otherwise, so a later refresh can hide them again.
      ImageView mandatoryIcon = (ImageView)this.findCachedView(R.id.tasks_mandatory_icon);
      if (mandatoryIcon != null) {
         mandatoryIcon.setVisibility(UIUtils.Companion.toVisibility(mandatoryCount > 0));
      }

      TextView mandatoryLabel = (TextView)this.findCachedView(R.id.tasks_mandatory_label);
      if (mandatoryLabel != null) {
         mandatoryLabel.setVisibility(UIUtils.Companion.toVisibility(mandatoryCount > 0));
      }

      cardView = this.getCardView();
      TextView completeView;
      if (cardView != null) {
         completeView = (TextView)cardView.findViewById(R.id.job_overview_card_tasks_complete_view);
      } else {
         completeView = null;
      }

      if (completeView != null) {
         String format = this.getResources().getString(R.string.job_overview_tasks_complete_format);
         String text = String.format(format, Arrays.copyOf(new Object[]{doneCount}, 1));
         completeView.setText(text);
      }

      // The enabled colour is used once any item is done; the same colour tints the complete text
      // and, through MULTIPLY, its icon.
      int completeColor;
      if (doneCount > 0) {
         completeColor = this.getColorEnabled();
      } else {
         completeColor = this.getColorDisabled();
      }

      cardView = this.getCardView();
      if (cardView != null) {
         TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_tasks_complete_view);
         if (textView != null) {
            textView.setTextColor(completeColor);
         }
      }

      cardView = this.getCardView();
      if (cardView != null) {
         ImageView imageView = (ImageView)cardView.findViewById(R.id.job_overview_card_tasks_complete_icon);
         if (imageView != null) {
            imageView.setColorFilter(completeColor, PorterDuff.Mode.MULTIPLY);
         }
      }

      cardView = this.getCardView();
      TextView productsView;
      if (cardView != null) {
         productsView = (TextView)cardView.findViewById(R.id.job_overview_card_tasks_products_view);
      } else {
         productsView = null;
      }

      if (productsView != null) {
         // getQuantityString picks the plural form from productCount and fills the same count into
         // it, so the wording follows the number.
         productsView.setText(this.getResources().getQuantityString(R.plurals.products_count, productCount, new Object[]{productCount}));
      }

      // Products and attachments follow the same rule as the complete row: disabled colour at
      // zero, enabled otherwise.
      int productsColor;
      if (productCount > 0) {
         productsColor = this.getColorEnabled();
      } else {
         productsColor = this.getColorDisabled();
      }

      cardView = this.getCardView();
      if (cardView != null) {
         TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_tasks_products_view);
         if (textView != null) {
            textView.setTextColor(productsColor);
         }
      }

      cardView = this.getCardView();
      if (cardView != null) {
         ImageView imageView = (ImageView)cardView.findViewById(R.id.job_overview_card_tasks_products_icon);
         if (imageView != null) {
            imageView.setColorFilter(productsColor, PorterDuff.Mode.MULTIPLY);
         }
      }

      cardView = this.getCardView();
      TextView attachmentsView = null;
      if (cardView != null) {
         attachmentsView = (TextView)cardView.findViewById(R.id.job_overview_card_tasks_attachments_view);
      }

      if (attachmentsView != null) {
         attachmentsView.setText(this.getResources().getQuantityString(R.plurals.attachments_count, attachmentCount, new Object[]{attachmentCount}));
      }

      int attachmentsColor;
      if (attachmentCount > 0) {
         attachmentsColor = this.getColorEnabled();
      } else {
         attachmentsColor = this.getColorDisabled();
      }

      cardView = this.getCardView();
      if (cardView != null) {
         TextView textView = (TextView)cardView.findViewById(R.id.job_overview_card_tasks_attachments_view);
         if (textView != null) {
            textView.setTextColor(attachmentsColor);
         }
      }

      cardView = this.getCardView();
      if (cardView != null) {
         ImageView imageView = (ImageView)cardView.findViewById(R.id.job_overview_card_tasks_attachments_icon);
         if (imageView != null) {
            imageView.setColorFilter(attachmentsColor, PorterDuff.Mode.MULTIPLY);
         }
      }

      // All tasks done: show the completed look of the card
      if (total > 0 && doneCount == total) {
         cardView = this.getCardView();
         if (cardView != null) {
            ImageView imageView = (ImageView)cardView.findViewById(R.id.job_overview_card_tasks_complete_icon);
            if (imageView != null) {
               imageView.setImageResource(R.drawable.ic_tasks_complete);
            }
         }

         cardView = this.getCardView();
         if (cardView != null) {
            ImageView imageView = (ImageView)cardView.findViewById(R.id.job_overview_card_tasks_complete_icon);
            if (imageView != null) {
               // PorterDuff DST keeps the icon's own pixels and ignores the colour. This replaces
               // the MULTIPLY tint set above, so the completed icon shows its drawable's own
               // colours.
               imageView.setColorFilter(attachmentsColor, PorterDuff.Mode.DST);
            }
         }

         int layoutId = R.id.tasks_card_layout;
         // The selected background and the BOUNDS outline mark the card as finished. The outline
         // provider sets the shadow shape: from the view's rectangle here, and from the background
         // drawable in the else branch.
         RelativeLayout layout = (RelativeLayout)this.findCachedView(layoutId);
         if (layout != null) {
            layout.setBackground(this.getResources().getDrawable(R.drawable.card_row_background_selected));
         }

         layout = (RelativeLayout)this.findCachedView(layoutId);
         if (layout != null) {
            layout.setOutlineProvider(ViewOutlineProvider.BOUNDS);
         }

         if (completeView != null) {
            // Replaces the done-count text written above, so this must stay after that setText.
            completeView.setText(this.getContext().getString(R.string.job_overview_tasks_all_complete));
         }
      } else {
         // Because a card refreshed after being complete would otherwise keep the completed look,
         // this branch restores the incomplete icon, the normal background and the BACKGROUND
         // outline. The text and the MULTIPLY tint need no reset, since they are rewritten above
         // on every call.
         cardView = this.getCardView();
         if (cardView != null) {
            ImageView imageView = (ImageView)cardView.findViewById(R.id.job_overview_card_tasks_complete_icon);
            if (imageView != null) {
               imageView.setImageResource(R.drawable.ic_tasks_incomplete);
            }
         }

         int layoutId = R.id.tasks_card_layout;
         RelativeLayout layout = (RelativeLayout)this.findCachedView(layoutId);
         if (layout != null) {
            layout.setBackground(this.getResources().getDrawable(R.drawable.card_row_background));
         }

         layout = (RelativeLayout)this.findCachedView(layoutId);
         if (layout != null) {
            layout.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
         }
      }
   }

   /**
    * Checks viewCache first and falls back to findViewById on this card. A missing view is stored
    * as null, which reads back the same as absent, so that lookup is repeated on each later call.
    */
   public View findCachedView(int id) {
      if (this.viewCache == null) {
         this.viewCache = new HashMap();
      }

      View view = (View)this.viewCache.get(id);
      if (view == null) {
         view = this.findViewById(id);
         this.viewCache.put(id, view);
      }

      return view;
   }
}
