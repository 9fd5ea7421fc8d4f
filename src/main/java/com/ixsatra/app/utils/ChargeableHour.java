/*
 * Builds LaborLine objects from a JSON object's "labor_lines" array and passes each one the
 * object's "user_ref".
 */
package com.ixsatra.app.utils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChargeableHour
{
    private List<LaborLine> laborLines = new ArrayList<>();

    // The user's ref, passed on to each labor line.
    private final String userRef;

    public ChargeableHour(JSONObject json) throws JSONException
    {
        // userRef is assigned before the lines are built because each LaborLine receives it.
        this.userRef = JsonUtils.optString(json,"user_ref", null);

        // A missing "labor_lines" key gives an empty array, so the list is empty rather than null.
        JSONArray laborLines = JsonUtils.optJsonArray(json,"labor_lines", new JSONArray());
        addLaborLines(laborLines);
    }

    private void addLaborLines(JSONArray laborLines) throws JSONException
    {
        for (int i = 0, count = laborLines.length(); i < count; i++) {
            this.laborLines.add(new LaborLine(userRef, laborLines.getJSONObject(i)));
        }
    }

    /**
     * Returns the field itself, so callers that modify the list change this object's list.
     */
    public List<LaborLine> getLaborLines(){
        return this.laborLines;
    }
}
