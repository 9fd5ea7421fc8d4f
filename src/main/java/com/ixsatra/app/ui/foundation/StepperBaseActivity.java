/*
 * Base screen for a multi-step form shown in a ViewPager; subclasses supply the adapter, the step
 * titles and the step fragments. onCreate wires up the pager and both buttons, and onPostCreate
 * shows the starting step. Every page change then runs showStep, which rewrites the step label,
 * the button text and the dividers before calling updateNextButton. Next only advances when the
 * current step reports itself complete; otherwise the title is recoloured as a prompt. On the last
 * step Next reads Save and calls onSaveRequested, and step fragments report input changes through
 * onStepValidityChanged.
 */
package com.ixsatra.app.ui.foundation;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.ixsatra.app.utils.StringUtils;
import com.ixsatra.app.R;

import unnamed.StepperPagerAdapter;

public abstract class StepperBaseActivity extends FABaseActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, IStepperFragmentListener {
	/**
	 * Kept in step with the pager by showStep; the buttons only move the pager, and onPageSelected
	 * updates this value.
	 */
	protected int currentStep = 0;
	protected StepperPagerAdapter adapter;
	
	ViewPager pager;
	TextView stepLabel;
	TextView stepTitle;
	
	
	/**
	 * Cached result of the current step's isComplete, written by updateNextButton and read when
	 * Next is clicked.
	 */
	boolean currentStepComplete = false;
	
	protected void updateNextButton() {		
		// A null step counts as incomplete. Because this runs after showStep, it overrides the
		// divider visibility showStep chose, so an incomplete step never shows the next divider.
		if (getStep(currentStep) != null && getStep(currentStep).isComplete()) {
			currentStepComplete = true;
			setStepTitleColor(false);
			setButtonTextColor(findViewById(R.id.stepper_next_button), true);
			if(currentStep!=adapter.getCount()-1)
			findViewById(R.id.stepper_next_divider).setVisibility(View.VISIBLE);
		} else {
			currentStepComplete = false;
			setButtonTextColor(findViewById(R.id.stepper_next_button), false);
			findViewById(R.id.stepper_next_divider).setVisibility(View.INVISIBLE);
		}
	}
	

/**
 * true applies the active title colour to flag a step that still needs input; updateNextButton
 * resets it to the inactive colour once the step is complete.
 */
protected void setStepTitleColor(boolean required)
{
	if (required) {
		stepTitle.setTextColor(getResources().getColor(R.color.stepper_title_active));
	} else {
		stepTitle.setTextColor(getResources().getColor(R.color.stepper_title_inactive));
	}
}
	
	protected void setButtonTextColor(View view, boolean enabled) {
		if (view instanceof Button) {
			Button button = (Button)view;
			if (enabled) {
				button.setTextColor(getResources().getColor(R.color.stepper_button_enabled));
			} else {
				button.setTextColor(getResources().getColor(R.color.stepper_button_disabled));
			}
		}
	}
	
	protected void showStep(int step) { 
		currentStep = step;
		String stepTitleOnly = getStepTitle(currentStep);
		// Example: step index 1 of 5 with title "Contact" gives the label "Step 2 of 5 - " and the
		// title "Contact"; a blank title drops the dash.
		String dash=StringUtils.isBlank(stepTitleOnly) ? "" :"-";
		String stepLabelFormat = String.format("Step %d of %d %s ", currentStep + 1, adapter.getCount(), dash);
		String stepTitleFormat = String.format("%s", stepTitleOnly);
		stepLabel.setText(stepLabelFormat);
		stepTitle.setText(stepTitleFormat);
		Button b = ((Button)findViewById(R.id.stepper_next_button));
		if (step == adapter.getCount() - 1) {
			b.setText("Save");
			// Hide the divider
			findViewById(R.id.stepper_next_divider).setVisibility(View.INVISIBLE);
		} else {
			b.setText("Next");
			// Show the divider
			findViewById(R.id.stepper_next_divider).setVisibility(View.VISIBLE);
		}
		if (step==0) {
			findViewById(R.id.stepper_back_divider).setVisibility(View.INVISIBLE);
			findViewById(R.id.stepper_back_button).setEnabled(false);
		} else {
			findViewById(R.id.stepper_back_divider).setVisibility(View.VISIBLE);
			findViewById(R.id.stepper_back_button).setEnabled(true);
		}
		// With a single step the back button is hidden outright, not just disabled.
		if(createAdapter().getCount()==1){
			findViewById(R.id.stepper_back_button).setVisibility(View.INVISIBLE);
		}
		// Must stay last so that completeness decides the final divider visibility and button
		// colour.
		updateNextButton();
	}
	
	/**
	 * Hides the device keyboard if visible
	 */
	protected void hideKeyboard() {
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(findViewById(R.id.stepper_root).getWindowToken(), 0);
	}
	
	protected abstract StepperPagerAdapter createAdapter();
	protected abstract String getStepTitle(int index);
	protected abstract IStepperFragment getStep(int index);

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stepper_next_button:
			// On the last step completeness is not checked here before onSaveRequested is called.
			if (currentStep < adapter.getCount() - 1) {
				if(currentStepComplete) {
					hideKeyboard();
					// currentStep is updated afterwards by onPageSelected, not here.
					pager.setCurrentItem(currentStep+1, true);
				} else {
					setStepTitleColor(true);
				}
			} else {
				onSaveRequested();
			}
			break;
		case R.id.stepper_back_button:
			if (currentStep > 0) {
				hideKeyboard();
				pager.setCurrentItem(currentStep-1, true);
			}
			break;
		}
	}

	protected abstract void onSaveRequested();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Touches outside the window do not finish the activity.
		setFinishOnTouchOutside(false);
		setContentView(R.layout.activity_stepper);
		stepLabel = (TextView)findViewById(R.id.stepper_step_label);
		stepTitle = (TextView)findViewById(R.id.stepper_step_title);
		
		pager = (ViewPager) findViewById(R.id.pager);
		// The adapter's count sets the step range used by showStep and onClick.
		adapter = createAdapter();
		pager.setAdapter(adapter);
		pager.addOnPageChangeListener(this);
		
		findViewById(R.id.stepper_back_button).setOnClickListener(this);
		findViewById(R.id.stepper_next_button).setOnClickListener(this);
	}
	
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		showStep(position);
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Fills in the label and buttons for the starting step before any page change has
		// happened.
		showStep(currentStep);
	}

	@Override
	public void onStepValidityChanged(boolean valid) {
		// Step fragments call this when their input changes; it refreshes only the Next state, not
		// the label.
		updateNextButton();
	}
}
