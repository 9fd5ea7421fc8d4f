/*
 * Maps users to their table by turning each entity into a column map of identity and contact
 * fields, the serialised labour-rate references and four permission flags, split between jobs and
 * quotes.
 */
package com.ixsatra.app.data.db.stores;

import android.database.sqlite.SQLiteDatabase;

import com.ixsatra.app.data.models.User;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class UserDbStore extends BaseDbStore<User> {
    protected UserDbStore(SQLiteDatabase db) {
        super(db);
    }

    @Override
    protected Class<User> getEntityClass() {
        return User.class;
    }

    private Map<String, Object> buildValues(String uuid, String userName, String telno,
                                            String emailAddress, JSONArray laborRateRefs,
                                            boolean jobCrewStateEnabled, boolean quoteCrewStateEnabled,
                                            boolean jobTaskControlEnabled, boolean quoteTaskControlEnabled) {
        Map<String, Object> values = new HashMap<String, Object>(9);
        values.put("uuid", uuid);
        values.put("user_name", userName);
        values.put("telno", telno);
        values.put("email_address", emailAddress);
        // The labour-rate references are stored as JSON array text; a null array is stored as null
        // rather than as an empty array.
        values.put("labor_rates", laborRateRefs != null ? laborRateRefs.toString() : null);
        // Crew-state and task-control settings are kept as separate flags for jobs and for quotes,
        // so each of the four must be passed in the order of the parameters.
        values.put("job_enable_crew_state_control", jobCrewStateEnabled);
        values.put("quote_enable_crew_state_control", quoteCrewStateEnabled);
        values.put("job_enable_task_control", jobTaskControlEnabled);
        values.put("quote_enable_task_control", quoteTaskControlEnabled);
        return values;
    }

    @Override
    protected Map<String, Object> getValues(User entity) {
        return buildValues(entity.getUuid(), entity.getUserName(), entity.getTelno(), entity.getEmailAddress(), entity.getLaborRateRefs(),
                entity.isJobCrewStateEnabled(), entity.isQuoteCrewStateEnabled(),
                entity.isJobTaskControlEnabled(), entity.isQuoteTaskControlEnabled());
    }

}
