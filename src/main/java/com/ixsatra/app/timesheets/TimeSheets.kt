/*
 * Parses a timesheet JSON object into nested read-only models: days, each holding lines, a day
 * summary and working hours, plus an overall summary. The constructor stores the response's time
 * zone in the TimeSheetsSettings singleton first, and each line's start and end time getters read
 * that zone only when they are accessed. Missing keys fall back to empty strings, objects or
 * arrays instead of throwing. Display strings such as line times and working-hours text are
 * rebuilt on every access from the application context.
 */
package com.ixsatra.app.timesheets

import com.ixsatra.app.FAApplication
import com.ixsatra.app.R
import com.ixsatra.app.utils.DateUtils
import com.ixsatra.app.utils.JsonUtils
import com.ixsatra.app.utils.StringUtils
import hirondelle.date4j.DateTime
import java.text.ParsePosition
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

class TimeSheets(jsonObject: JSONObject) {
    val days: ArrayList<TimeSheetsDay> = ArrayList()
    val summary: TimeSheetsSummary

    init {
        // This writes process-wide state, so the line time getters of every instance use the zone
        // from whichever TimeSheets was constructed most recently.
        this.applyTimeZone(jsonObject)
        // A missing "total" or "timesheet" key becomes an empty object or array, so the summary
        // fields take their defaults and days stays empty.
        summary = TimeSheetsSummary(jsonObject.optJSONObject("total") ?: JSONObject())
        this.loadDays(jsonObject.optJSONArray("timesheet") ?: JSONArray())
    }

    private fun loadDays(jsonArray: JSONArray) {
        this.days.clear()
        val length = jsonArray.length()
        for (i in 0 until length) {
            this.days.add(TimeSheetsDay(jsonArray.optJSONObject(i)))
        }
    }

    private fun applyTimeZone(jsonObject: JSONObject) {
        // optString returns "" for an absent key, which selects the device zone;
        // TimeZone.getTimeZone returns GMT for an ID it cannot understand.
        val timeZoneId = jsonObject.optString("timezone")
        val tz =
            if (timeZoneId.isNullOrEmpty()) TimeZone.getDefault() else TimeZone.getTimeZone(
                timeZoneId
            )

        // Store in singleton
        TimeSheetsSettings.INSTANCE.timeZone = tz
    }

    class TimeSheetsConfigurableField(jsonObject: JSONObject) {
        val name: String = jsonObject.optString("name", "")
        val value: String = jsonObject.optString("value", "")
    }

    /**
     * The date is prefixed to each line's from and to values, so it must be in "yyyy-MM-dd" form
     * for the line times to parse.
     */
    class TimeSheetsDay(jsonObject: JSONObject) {
        val date: String = jsonObject.optString("date", "")
        val lines: ArrayList<TimeSheetsLine> = ArrayList()
        val summary: TimeSheetsSummary
        val workingHours: WorkingHours

        init {
            this.summary = TimeSheetsSummary(jsonObject.optJSONObject("summary") ?: JSONObject())
            // Lines get a reference to this day while init is still running; they read only date,
            // which is already assigned because property initializers run first.
            this.parseLines(jsonObject.optJSONArray("lines") ?: JSONArray())
            this.workingHours = WorkingHours(jsonObject.optJSONObject("working_hours") ?: JSONObject())
        }

        private fun parseLines(jsonArray: JSONArray) {
            this.lines.clear()
            val length = jsonArray.length()
            for (i in 0 until length) {
                val lineJson = jsonArray.optJSONObject(i)
                // Entries in "lines" that are not JSON objects are skipped.
                if (lineJson != null) {
                    this.lines.add(TimeSheetsLine(lineJson, this))
                }
            }
        }
    }

    class TimeSheetsLine(jsonObject: JSONObject, private val day: TimeSheetsDay) {
        val configurableFields: ArrayList<TimeSheetsConfigurableField> = ArrayList()
        val duration: String
            get() = "$hours $minutes"

        private val from: String = JsonUtils.optString(jsonObject, "from" , "")
        private val to: String = JsonUtils.optString(jsonObject, "to" , "")
        val workActivityType: String = JsonUtils.optString(jsonObject, "work_activity_type" , "")
        val jobId: String = JsonUtils.optString(jsonObject, "job_id" , "")
        val title: String = JsonUtils.optString(jsonObject, "title" , "")
        val description: String = StringUtils.orDash( JsonUtils.optString(jsonObject, "description" , ""))
        private val hours: String
        private val minutes: String
        val seconds: String

        val startTime: String
            get() = formatTime("${day.date} $from")
        val endTime: String
            get() = formatTime("${day.date} $to")

        init {
            // Without a "duration" object, hours, minutes and seconds are all "".
            val durationObj = jsonObject.optJSONObject("duration")
            this.hours = durationObj?.optString("hours", "") ?: ""
            this.minutes = durationObj?.optString("minutes", "") ?: ""
            this.seconds = durationObj?.optString("seconds", "") ?: ""

            val configurableFieldsArray = jsonObject.optJSONArray("configurable_timesheet_fields")
            this.configurableFields.clear()
            if (configurableFieldsArray != null) {
                val length = configurableFieldsArray.length()
                for (i in 0 until length) {
                    val fieldObj = configurableFieldsArray.optJSONObject(i)
                    this.configurableFields.add(TimeSheetsConfigurableField(fieldObj))
                }
            }
        }

        // Converts a "yyyy-MM-dd HH:mm:ss" value from the timesheet time zone to a local time string
        private fun formatTime(dateTimeString: String): String {
            // parse with a ParsePosition returns null on a mismatch instead of throwing, which
            // leads to the "" result below.
            val date = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).parse(dateTimeString, ParsePosition(0))
            if (date != null) {
                // Parsing and formatting both use the default zone, so the wall-clock text
                // survives the round trip; changeTimeZone then shifts it from the timesheet zone
                // to the device zone.
                val dateTime = DateTime(SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(date))
                    .changeTimeZone(TimeSheetsSettings.INSTANCE.timeZone, TimeZone.getDefault())
                return DateUtils.formatLocalTime(FAApplication.getAppContext(), dateTime)
            }
            return ""
        }
    }

    class TimeSheetsSummary(jsonObject: JSONObject) {
        val regularHours: String
        val overtime: String
        val activityHours: String
        val travelTime: String
        val paidUnavailableTime: String

        init {
            this.regularHours = jsonObject.optString("regular_hours", "")
            this.overtime = jsonObject.optString("overtime", "")
            jsonObject.optString("working_hours", "")
            // Unlike the other fields, a missing activity_hours defaults to "0h 00m" rather than
            // "".
            this.activityHours = jsonObject.optString("activity_hours", "0h 00m")
            this.travelTime = jsonObject.optString("travel_time", "")
            this.paidUnavailableTime = jsonObject.optString("paid_unavailable_time", "")
        }
    }

    class WorkingHours(jsonObject: JSONObject) {
        private val from: String = jsonObject.optString("from", "")
        private val to: String = jsonObject.optString("to", "")

        /**
         * Expects "HH:mm:ss"; input such as "8:00" or "" does not parse and is returned unchanged.
         */
        private fun formatTime(time24h: String): String {
            val parser = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            val date = parser.parse(time24h, ParsePosition(0))
            return date?.let {
                // The output follows the device's 12- or 24-hour time setting.
                val format = android.text.format.DateFormat.getTimeFormat(FAApplication.getAppContext()) as SimpleDateFormat
                format.format(it)
            } ?: time24h
        }

        val formattedFrom: String
            get() = this.formatTime(from)

        val formattedTo: String
            get() = this.formatTime(to)

        val displayText: String
            get() = if (to.isEmpty()) {
                FAApplication.getAppContext().getString(R.string.timesheets_no_working_hours)
            } else {
                // String.format fills formattedFrom and formattedTo, in that order, into the
                // resource string.
                FAApplication.getAppContext().getString(R.string.timesheets_working_hours).format(
                    formattedFrom,
                    formattedTo)
            }
    }

    companion object
}
