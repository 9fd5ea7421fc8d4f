/*
 * Checks how SyncServiceNew's Retrofit annotations turn calls into OkHttp requests. Each call's
 * request() builds the request without sending it, so no server is needed.
 */
package com.ixsatra.app.services;

import static org.junit.Assert.assertEquals;

import java.util.Collections;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.junit.Test;

import retrofit2.Retrofit;

public class SyncServiceNewTest {

    /**
     * The base URL ends in a slash, which Retrofit requires; relative paths such as sync and
     * timesheet are resolved under /sync/.
     */
    private final SyncServiceNew service = new Retrofit.Builder()
            .baseUrl("http://localhost/sync/")
            .build()
            .create(SyncServiceNew.class);

    @Test
    public void syncPostsTheChangesWithSessionTypeAndQuery() {
        RequestBody body = RequestBody.create("{}", MediaType.get("application/json"));
        // The map's single entry becomes the query sync_uuid=s1, and the body is passed through
        // unchanged.
        Request request = service.syncChanges(Collections.singletonMap("sync_uuid", "s1"), body).request();

        assertEquals("POST", request.method());
        assertEquals("http://localhost/sync/sync?sync_uuid=s1", request.url().toString());
        // The session type header is fixed by the interface, not passed by the caller.
        assertEquals("cs", request.header("Gb-Sync-Session-Type"));
        assertEquals(body, request.body());
    }

    @Test
    public void timesheetIsAFormWithTheUserAndDates() {
        Request request = service.getTimesheet("t1", "u1", "2024-01-01", "2024-01-07").request();
        FormBody form = (FormBody) request.body();

        assertEquals("http://localhost/sync/timesheet", request.url().toString());
        // The four form fields follow the argument order: auth_token, then the user u1,
        // start_date, and the end date 2024-01-07.
        assertEquals(4, form.size());
        assertEquals("auth_token", form.name(0));
        assertEquals("u1", form.value(1));
        assertEquals("start_date", form.name(2));
        assertEquals("2024-01-07", form.value(3));
    }
}
