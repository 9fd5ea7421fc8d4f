/*
 * Callback contract for applying user-entered date or time text to a timesheet record.
 */
package com.ixsatra.app.listeners;

import com.ixsatra.app.utils.TimesheetRecord;

public interface EditDateTimeInterface {

	void onEditTimesheetDate(String inputText, TimesheetRecord record);

	void onEditTimesheetTime(String inputText, TimesheetRecord record);
}
