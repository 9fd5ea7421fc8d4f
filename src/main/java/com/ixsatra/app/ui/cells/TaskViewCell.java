/*
 * Shows a task's details: name, description, taxable flag, tax-rate spinners, unit price and cost,
 * and an edit row. onCellBound sets each row's visibility from the tax system setting and from
 * Entities permissions, then attaches a TaskFormFragment.TaskEdit intent to the edit row. The
 * spinners are filled with the Taxes labels and set to the task's indexes, but are disabled on
 * every path, so they only display the rates.
 */
package com.ixsatra.app.ui.cells;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.Spinner;
import android.widget.TextView;

import com.ixsatra.app.FAApplication;
import com.ixsatra.app.R;
import com.ixsatra.app.data.models.Task;
import com.ixsatra.app.ui.TaskFormFragment;
import com.ixsatra.app.ui.foundation.cell.Cell;
import com.ixsatra.app.utils.Entities;
import com.ixsatra.app.utils.FormHelper;
import com.ixsatra.app.utils.Taxes;

import java.math.BigDecimal;
import java.util.List;

public class TaskViewCell extends Cell {

	
	public Task task;
	
    @Override
    protected BackState getBackState() {
        return BackState.CONTENT;
    }

	@Override
	public int getLayoutId() {
		return R.layout.cell_ledger_taskview;
	}

    public static class TaskViewCellView extends Cell.CellView<TaskViewCell> {

	    private TextView titleView;
	    private TextView subtitleView;
	    private CheckedTextView checkedView;
	    
	    private View unitPriceRow;
	    private TextView unitPriceView;
	    
	    private View unitCostRow;
	    private TextView unitCostView;
	    
	    private Spinner firstSpinner;
	    private View spinnerRowOne;
	    
	    
	    private Spinner secondSpinner;
	    private View spinnerRowTwo;
	    
	    private View editButtonRow;

        public TaskViewCellView(Cell cell, Context context, ViewGroup parent) {
            super(cell, context, parent);
        }

        /**
         * Each call gives the spinner a new adapter over the Taxes label list, using spinner_item
         * for the closed spinner and the platform dropdown layout for the open list.
         */
        private void populateSpinner(Spinner s) {
        	
        	List<String> labels = Taxes.getTaxRateLabels();
        	ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getContext(), R.layout.spinner_item, labels);
        	spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 

        	s.setAdapter(spinnerArrayAdapter);
        }

        @Override
        protected void onCreateViews() {
            titleView=findView(R.id.txtTaskTitle);
            subtitleView=findView(R.id.txtTaskSubtitle);
            unitPriceRow=findView(R.id.unitPriceRow);
            unitCostRow=findView(R.id.costRow);
            unitPriceView=findView(R.id.unitPrice);
            unitCostView=findView(R.id.unitCost);
            checkedView=findView(R.id.chkTaxable);
            spinnerRowOne=findView(R.id.spinnerRow1);
            spinnerRowTwo=findView(R.id.spinnerRow2);
            firstSpinner=findView(R.id.spinner1);
            secondSpinner=findView(R.id.spinner2);
            editButtonRow =findView(R.id.editRow);
        }

        @Override
        protected void onCellBound() {
            titleView.setText(cell.task.getName());
            subtitleView.setText(cell.task.getDescription());
            // Both spinner rows start GONE and are shown only for the tax modes checked below, so
            // any other mode, for example 0 or 2, leaves them hidden.
            spinnerRowOne.setVisibility(View.GONE);
            spinnerRowTwo.setVisibility(View.GONE);
            // Nothing here listens to the checkbox, so it never writes back to the task.
            checkedView.setChecked(cell.task.isTaxable());
	        
	        // hide the edit row if the user may neither update tasks nor write this model
            if (!Entities.getInstance().hasPermission("Task", Entities.Permissions.UPDATE, true) && !FormHelper.isModelWritable(cell.task)) {
                editButtonRow.setVisibility(View.INVISIBLE);
            } else {
                editButtonRow.setVisibility(View.VISIBLE);
            }

	    	final int mode = FAApplication.getSettings().getTaxSystem();
            
	    	// only these modes show the tax spinners
	    	if (mode == 1 || mode == 3 || mode == 4 || mode == 5) {
	            // populate the spinners
		    	populateSpinner(firstSpinner);
		    	populateSpinner(secondSpinner);
		    	
		    	// select the task's tax rates
		    	firstSpinner.setSelection(cell.task.getTaxIndex1());
		    	((ArrayAdapter<String>)firstSpinner.getAdapter()).notifyDataSetChanged();
		
		    	secondSpinner.setSelection(cell.task.getTaxIndex2());
		    	((ArrayAdapter<String>)secondSpinner.getAdapter()).notifyDataSetChanged();
		
		    	spinnerRowOne.setVisibility(View.VISIBLE);
		    	spinnerRowTwo.setVisibility(View.VISIBLE);
	    	}

	    	// Disabled whatever the mode or permission.
	    	firstSpinner.setEnabled(false);
	    	secondSpinner.setEnabled(false);
	
	    	// Price and cost are gated by separate attribute VIEW permissions; a null BigDecimal
	    	// sets null text, which a TextView shows as empty.
	    	boolean canSeePrice=Entities.getInstance().hasAttributePermission("Task", "unit_price", Entities.Permissions.VIEW, true);
	    	// Show the price only if this user's entity has permission
	        if (canSeePrice) {
	            final BigDecimal unitPrice = cell.task.getUnitPrice();
	            unitPriceView.setText(unitPrice != null ? unitPrice.toString() : null);
	            unitPriceRow.setVisibility(View.VISIBLE);
	        } else {
	            unitPriceRow.setVisibility(View.GONE);
	        }
	
	    	boolean canSeeCost=Entities.getInstance().hasAttributePermission("Task", "unit_cost", Entities.Permissions.VIEW, true);
	        if (canSeeCost) {
	            final BigDecimal unitCost = cell.task.getUnitCost();
	            unitCostView.setText(unitCost != null ? unitCost.toString() : null);
	            unitCostRow.setVisibility(View.VISIBLE);
	        } else {
	            unitCostRow.setVisibility(View.GONE);
	        }
	
	    	if(Entities.getInstance().hasPermission("Task", Entities.Permissions.UPDATE, true) || FormHelper.isModelWritable(cell.task)) {
	    		firstSpinner.setEnabled(false);
	    		secondSpinner.setEnabled(false);
	    	}

            // Attached on every bind with the current task, so the edit form opens for the task
            // this view now shows.
            attachIntentTo(editButtonRow, new TaskFormFragment.TaskEdit(cell.task));
        }
    }
}
