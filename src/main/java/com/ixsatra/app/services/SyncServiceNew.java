/*
 * Retrofit description of the sync server's HTTP API, for which Retrofit generates the
 * implementation; each method returns a Call that runs only when executed or enqueued. Relative
 * paths resolve against the base URL of the Retrofit instance, while the @Url methods take a full
 * address.
 */
package com.ixsatra.app.services;

import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;

import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

public interface SyncServiceNew {

    /**
     * The three sync-session calls differ by path and by a fixed Gb-Sync-Session-Type header value
     * of commit, cs or abort, and they pass their session parameters as query parameters.
     */
    @Headers("Gb-Sync-Session-Type: commit")
    @POST("commit")
    Call<JSONObject> commitChanges(@QueryMap Map<String, String> params);

    @Headers("Gb-Sync-Session-Type: cs")
    @POST("sync")
    Call<ResponseBody> syncChanges(@QueryMap Map<String, String> params, @Body RequestBody body);

    @Headers("Gb-Sync-Session-Type: abort")
    @POST("abort")
    Call<ResponseBody> abortSync(@QueryMap Map<String, String> params);

    /**
     * Sends one file part plus named text parts in a multipart body, under the same cs session
     * type as syncChanges.
     */
    @Headers("Gb-Sync-Session-Type: cs")
    @Multipart
    @POST("send_attachment")
    Call<ResponseBody> sendAttachment(@PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);

    @POST
    Call<ResponseBody> uploadToUrl(@Url String url, @Body RequestBody body);

    @Multipart
    @POST
    Call<ResponseBody> uploadMultipart(@Url String url, @PartMap Map<String, RequestBody> params);

    @POST
    Call<ResponseBody> sendToUrl(@Url String url, @Body RequestBody body);

    /**
     * The form-encoded endpoints carry the auth token and user UUID as form fields in the request
     * body.
     */
    @FormUrlEncoded
    @POST("timesheet")
    Call<ResponseBody> getTimesheet(@Field("auth_token") String auth_token, @Field("user_uuid") String user_uuid, @Field("start_date") String start_date, @Field("end_date") String end_date);

    @FormUrlEncoded
    @POST("get_history")
    Call<ResponseBody> getLocationHistory(@Field("location_uuid") String locationId, @Field("user_uuid") String userId, @Field("auth_token") String auth_token);

    @FormUrlEncoded
    @POST("asset_history")
    Call<ResponseBody> getAssetHistory(@Field("asset_uuid") String assetId, @Field("user_uuid") String userId, @Field("auth_token") String auth_token);

    @GET
    Call<ResponseBody> fetchUrl(@Url String url);

    /**
     * Call<Void> discards any response body, so success can be read only from the status code.
     */
    @FormUrlEncoded
    @POST("device_token")
    Call<Void> registerDeviceToken(@Field("device_token") String deviceToken, @Field("user_uuid") String userId, @Field("auth_token") String auth_token);

    @FormUrlEncoded
    @POST("auto_invoice")
    Call<ResponseBody> requestAutoInvoice(@Field("job_uuid") String jobId, @Field("user_uuid") String userId, @Field("auth_token") String auth_token);

}
