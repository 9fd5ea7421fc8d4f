/*
 * Groups working-time types behind a class that cannot be built from outside. The static block
 * creates and discards one instance. Its nested WorkRange pairs a week day with start and end
 * DateTime values and defines equality, hashing and text form over all three fields, so ranges
 * compare by value.
 */
package com.ixsatra.app.timesheets;

import com.ixsatra.app.FAConstants;

import kotlin.jvm.internal.Intrinsics;
import hirondelle.date4j.DateTime;

public final class WorkingHours {
  private WorkingHours() {
  }

  static {
    new WorkingHours();
  }

  /**
   * Value type with nullable fields. Both equals and hashCode use weekDay, start and end, so the
   * two stay consistent.
   */
  public static final class WorkRange {
    private DateTime start;
    private DateTime end;
    private FAConstants.WEEK_DAY weekDay;

    @Override
    public boolean equals(Object other) {
      // areEqual treats two nulls as equal, so two ranges with all fields null are equal to each
      // other.
      return this == other
              || other instanceof WorkingHours.WorkRange
              && Intrinsics.areEqual(this.weekDay, ((WorkingHours.WorkRange) other).weekDay)
              && Intrinsics.areEqual(this.start, ((WorkingHours.WorkRange) other).start)
              && Intrinsics.areEqual(this.end, ((WorkingHours.WorkRange) other).end);
    }

    @Override
    public int hashCode() {
      // A null field adds 0. With day, start and end hashes of 2, 5 and 7, the result is
      // (2*31+5)*31+7 = 2084.
      int dayHash = this.weekDay != null ? this.weekDay.hashCode() : 0;
      int startHash = this.start != null ? this.start.hashCode() : 0;
      return (dayHash * 31 + startHash) * 31 + (this.end != null ? this.end.hashCode() : 0);
    }

    @Override
    public String toString() {
      // Null fields print as "null", giving for example "WorkRange(weekDay=null, start=null,
      // end=null)".
      DateTime rangeStart = this.start;
      DateTime rangeEnd = this.end;
      StringBuilder builder = new StringBuilder();
      builder.append("WorkRange(weekDay=");
      builder.append(this.weekDay);
      builder.append(", start=");
      builder.append(rangeStart);
      builder.append(", end=");
      builder.append(rangeEnd);
      builder.append(')');
      return builder.toString();
    }
  }
}
