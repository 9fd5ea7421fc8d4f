/*
 * Turns a crew state code and its flag bits into a text label, such as
 * "active_declined_in_transit", with removed and no-show reported on their own.
 */
package com.ixsatra.app.utils;

public class CrewUtils {

    public static String describeState(int stateCode, int flags) {

        // The removed bit overrides every code and other flag.
        if ((flags & 8) > 0) {
            return "removed";
        }

        // Codes outside 1 to 5, such as 0, leave this empty, so the result can be just "_declined"
        // or "".
        String s = "";

        switch (stateCode) {
            case 1:
                s = "scheduled";
                break;
            case 2:
                s = "active";
                break;
            case 3:
                s = "paused";
                break;
            case 4:
                s = "completed";
                break;
            case 5:
                // no-show is reported without the declined or in-transit suffixes
                return "noshow";
        }

        if ((flags & 2) > 0) {
            s += "_declined";
        }

        if ((flags & 0x10) > 0) {
            s += "_in_transit";
        }

        return s;
    }

    public static String describeStateInfo(ActionLogProcessor.StateInfo state) {
        return describeState(state.stateCode, state.stateFlags);
    }

    public static String describeMember(CrewMember m) {
        return describeStateInfo(m.getState());
    }
}
