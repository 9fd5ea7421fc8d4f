/*
 * Shows a pricing tip with the minimum and maximum price filled into a resource string, plus
 * accept and reject buttons. The accepted and rejected flags decide each button's state on every
 * binding. Accept sends a quote-accept intent carrying the job. Reject goes through a handler that
 * first checks workflow permission and then job completion before broadcasting a popup or a
 * request for a rejection reason. minPrice, maxPrice and job must be set before the cell is bound.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Job;
import com.ixsatra.app.ui.JobPricesFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.FAWorkflowPermissions;
import com.ixsatra.app.utils.Popup;

import java.math.BigDecimal;

/**
 * Cell that displays tip text of quote pricing with accept and reject actions.
 */
public class QuotePricesTipCell extends Cell {

    //Arguments
    public boolean accepted;
    public boolean rejected;
    public BigDecimal minPrice;
    public BigDecimal maxPrice;
    public Job job;

    // MARK: Cell Overrides

    @Override
    protected BackState getBackState() {
        return BackState.TIP;
    }

    @Override
    public int getLayoutId() {
        return R.layout.cell_quote_prices_tip;
    }

    // MARK: CellView

    public static class QuotePricesTipCellView extends CellView<QuotePricesTipCell> {

        private TextView messageView;
        private View acceptButton;
        private View rejectButton;

        public QuotePricesTipCellView(Cell c, Context context, ViewGroup container) {
            super(c, context, container);
        }

        @Override
        protected void onCreateViews() {
            acceptButton = findView(R.id.accept);
            rejectButton = findView(R.id.reject);
            messageView = findView(R.id.message);
        }

        @Override
        protected void onCellBound() {
            // Both prices must be non-null. BigDecimal.toString keeps the value's scale, so 10.50
            // is shown as "10.50" and 10.5 as "10.5".
            String message = getResources().getString(R.string.pricing_tip, cell.minPrice.toString(),
                    cell.maxPrice.toString());
            messageView.setText(message);

            // Each branch sets the enabled state and the listener together, so binding again with
            // changed flags never leaves a listener from an earlier binding.
            if (cell.accepted) {
                acceptButton.setEnabled(false);
                acceptButton.setOnClickListener(null);
            } else {
                acceptButton.setEnabled(true);
                attachIntentTo(acceptButton, new JobPricesFragment.QuoteAccept(cell.job));
            }

            if (cell.rejected) {
                rejectButton.setEnabled(false);
                rejectButton.setOnClickListener(null);
            } else {
                rejectButton.setEnabled(true);
                rejectButton.setOnClickListener(new RejectHandler());
            }
        }

        /**
         * The permission check comes first, so a user without reject permission gets the forbidden
         * popup even on a completed job. Only a permitted user reaches the completion test, which
         * chooses between asking for a rejection reason and the rejection-forbidden popup.
         */
        private class RejectHandler implements View.OnClickListener {
            @Override
            public void onClick(View view) {
                if (!FAWorkflowPermissions.isQuoteRejectEnabled()) {
                    new Popup(R.array.action_forbidden).broadcast();
                } else {
                    if (cell.job.isCompleted()) {
                        new JobPricesFragment.QuoteRejectMessageInput(R.array.provide_quote_rejection_reason).broadcast();
                    } else {
                        new Popup(R.array.action_forbidden_rejection).broadcast();
                    }
                }
            }
        }
    }
}
