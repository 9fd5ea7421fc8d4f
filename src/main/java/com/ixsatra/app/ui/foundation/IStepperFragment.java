/*
 * Step screen contract: toggle editing and report input completeness.
 */
package com.ixsatra.app.ui.foundation;

public interface IStepperFragment
{
	void setEditable(boolean isEditable);
	boolean isComplete();
}
