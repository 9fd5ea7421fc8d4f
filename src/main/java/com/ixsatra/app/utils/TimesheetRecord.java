/*
 * An immutable timesheet entry for one state-history event, carrying the times of its neighbouring
 * events. It is shown with localized titles and passed between components as a `Parcelable`. One
 * constructor builds it from the previous, current and next events, converting their times to
 * local; another holds only a time. `getStateTitle` and `getStateLabel` map the event state to a
 * string resource with a trailing colon, and `toJson` gives a flat hour-and-minute view.
 * `writeToParcel` and the `Parcel` constructor must keep the same field order, with a presence
 * flag before each nullable field.
 */
package com.ixsatra.app.utils;

import android.content.res.Resources;
import android.os.Parcel;
import android.os.Parcelable;

import com.ixsatra.app.R;
import com.ixsatra.app.FAApplication;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import hirondelle.date4j.DateTime;

public class TimesheetRecord implements Parcelable
{
  public final StateHistory.StateHistoryEvent event;
  public final DateTime time;
  public final DateTime previousTime;
  public final DateTime nextTime;
  public final int vid;
  public final boolean canEdit;
  public final boolean travelEnd;

  /**
   * Checks transit first, then `travelEnd`, then exact state names; any other state keeps the
   * scheduled string. Unlike `getStateLabel`, it reads `event` with no null check, so it expects a
   * record built from events.
   */
  public String getStateTitle()
  {
    int stringId = R.string.job_history_scheduled;

    if (event.isInTransit())
    {
      stringId = R.string.job_history_travelling;
    }
    else if (travelEnd)
    {
      stringId = R.string.job_history_travel_end;
    }
    else if (!event.state.equals("scheduled"))
    {
      if (event.state.equals("active"))
      {
        stringId = R.string.job_history_started;
      }
      else if (event.state.equals("paused"))
      {
        stringId = R.string.job_history_paused;
      }
      else if (event.state.equals("completed"))
      {
        stringId = R.string.job_history_completed;
      }
    }

    String string = FAApplication.getAppContext().getResources().getString(stringId);
    return string + ":";
  }

  /**
   * Matches states by prefix, so for example "paused_break" counts as paused. Transit appends its
   * string after the state text instead of replacing it. A null event gives the scheduled label.
   */
  public String getStateLabel()
  {
    int stringId = R.string.job_history_scheduled;

    if (event != null && !event.state.startsWith("scheduled"))
    {
      if (event.state.startsWith("active"))
      {
        stringId = R.string.job_history_started;
      }
      else if (event.state.startsWith("paused"))
      {
        stringId = R.string.job_history_paused;
      }
      else if (event.state.startsWith("completed"))
      {
        stringId = R.string.job_history_completed;
      }
    }

    Resources res = FAApplication.getAppContext().getResources();
    String label = res.getString(stringId);
    if (event != null)
    {
      if (event.isInTransit())
      {
        String transit = res.getString(R.string.job_state_in_transit);
        label += transit;
      }
    }

    label += ":";

    return label;
  }

  public JSONObject toJson()
  {
    JSONObject json = new JSONObject();
    try
    {
      if (event != null)
      {
        json.put("event", event.state);
      }
      if (time != null)
      {
        // Only hour and minute are written, so the date part of each time is lost in the JSON.
        String formatTime = "hh:mm";
        String value = time.format(formatTime);
        json.put("time", value);
      }
      if (previousTime != null)
      {
        String formatTime = "hh:mm";
        String value = previousTime.format(formatTime);
        json.put("previousTime", value);
      }
      if (nextTime != null)
      {
        String formatTime = "hh:mm";
        String value = nextTime.format(formatTime);
        json.put("nextTime", value);
      }
      // `vid` is always written, and is -1 for time-only records.
      json.put("vid", vid);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }
    return json;
  }

  @Override
  public String toString()
  {
    return "TimesheetRecord{" +
        "event=" + event +
        ", previousTime=" + previousTime +
        ", time=" + time +
        ", nextTime=" + nextTime +
        ", vid=" + vid +
        ", canEdit=" + canEdit +
        ", isTravelEnd=" + travelEnd +
        '}';
  }

  @Override
  public int describeContents()
  {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags)
  {
    // Each nullable value is preceded by a presence flag, and the `Parcel` constructor reads them
    // in this exact order; reordering either side misaligns every later field.
    ParcelUtils.writeBoolean(dest, event != null);
    if (event != null)
    {
      dest.writeParcelable(event, flags);
    }
    ParcelUtils.writeBoolean(dest, previousTime != null);
    if (previousTime != null)
    {
      // Converts the wall-clock fields as if they were UTC. Reading them back with `forInstant` in
      // the same zone restores the same fields, whatever zone they really describe.
      long millis = previousTime.getMilliseconds(DateUtils.UTC_ZONE);
      ParcelUtils.writeLong(dest, millis);
    }
    ParcelUtils.writeBoolean(dest, time != null);
    if (time != null)
    {
      ParcelUtils.writeLong(dest, time.getMilliseconds(DateUtils.UTC_ZONE));
    }
    ParcelUtils.writeBoolean(dest, nextTime != null);
    if (nextTime != null)
    {
      ParcelUtils.writeLong(dest, nextTime.getMilliseconds(DateUtils.UTC_ZONE));
    }
    ParcelUtils.writeInt(dest, vid);
    ParcelUtils.writeBoolean(dest, canEdit);
    ParcelUtils.writeBoolean(dest, travelEnd);
  }

  public static final Creator<TimesheetRecord> CREATOR = new Creator<TimesheetRecord>()
  {
    public TimesheetRecord createFromParcel(Parcel in)
    {
      return new TimesheetRecord(in);
    }

    public TimesheetRecord[] newArray(int size)
    {
      return new TimesheetRecord[size];
    }
  };

  /**
   * A time-only record with no event and no neighbour times, `vid` -1, and neither editable nor a
   * travel end.
   */
  public TimesheetRecord(DateTime time)
  {
    event = null;
    this.time = time;
    previousTime = null;
    nextTime = null;
    vid = -1;
    canEdit = false;
    travelEnd = false;
  }

  /**
   * `prev` and `next` may be null, but `event` may not, since its time and `vehicleId` are read
   * unconditionally. All neighbour and event times are passed through `DateUtils.toLocal`.
   */
  public TimesheetRecord(StateHistory.StateHistoryEvent prev,
                         StateHistory.StateHistoryEvent event,
                         StateHistory.StateHistoryEvent next,
                         boolean canEdit,
                         boolean travelEnd)
  {
    this.event = event;
    this.canEdit = canEdit;
    this.travelEnd = travelEnd;
    this.previousTime = prev == null ? null : DateUtils.toLocal(prev.toDateTime());
    final Date today = new Date();
    Calendar cal = Calendar.getInstance();
    cal.setTime(today);

    if (next != null)
    {
      DateTime nextTime = next.toDateTime();
      nextTime = DateUtils.toLocal(nextTime);
      this.nextTime = nextTime;
    }
    else
    {
      // With no next event, nextTime is not left null. It comes from DateTime.now with the default time
      // zone.
      this.nextTime = DateTime.now(TimeZone.getDefault());
    }
    time = DateUtils.toLocal(event.toDateTime());
    vid = event.vehicleId;
  }

  /**
   * Reads the fields in the order `writeToParcel` writes them, using each presence flag to decide
   * whether a value follows.
   */
  private TimesheetRecord(Parcel in)
  {
    event = ParcelUtils.readBoolean(in) ? in.<StateHistory.StateHistoryEvent>readParcelable(StateHistory.StateHistoryEvent.class.getClassLoader()) : null;
    previousTime = ParcelUtils.readBoolean(in) ? DateTime.forInstant(ParcelUtils.readPrimitiveLong(in), DateUtils.UTC_ZONE) : null;
    time = ParcelUtils.readBoolean(in) ? DateTime.forInstant(ParcelUtils.readPrimitiveLong(in), DateUtils.UTC_ZONE) : null;
    nextTime = ParcelUtils.readBoolean(in) ? DateTime.forInstant(ParcelUtils.readPrimitiveLong(in), DateUtils.UTC_ZONE) : null;
    vid = ParcelUtils.readInt(in);
    canEdit = ParcelUtils.readBoolean(in);
    travelEnd = ParcelUtils.readBoolean(in);
  }
}
