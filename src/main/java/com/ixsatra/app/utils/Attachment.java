/*
 * Models one file attachment: the path of its original file, an optional cached copy with its own
 * uuid, a display name, caption, MIME type, creation time in epoch seconds, and optional watermark
 * fields. It can be built from a File, from a name, caption and path, from JSON, or from a Parcel,
 * and it is written back out with toJson and writeToParcel. Those writers must use the same keys
 * and the same order as their matching constructors. When urlCached is set, toUri, exists and
 * getContentUri use it in place of url. Equality and hashing use only url, and ordering uses
 * createdAt.
 */
package com.ixsatra.app.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.core.content.FileProvider;

import java.io.File;
import hirondelle.date4j.DateTime;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Attachment implements Parcelable, Comparable<Attachment>
{
    private String uuid;
    private String url;
    private String name;
	private String caption;
	private String mimeType;
    /**
     * Whole seconds since the epoch; it is 0 when the JSON lacks "created_at", which
     * formatCreatedAt turns into an empty string.
     */
    private final long createdAt;

    // Image watermark info
    private String who;
    private String watermark;
    private String watermarkLatitude;
    private String watermarkLongitude;

    /**
     * Path of a cached copy; when non-null it takes precedence over url for the URI, content URI
     * and existence check.
     */
    private String urlCached;
    private String cachedUuid;

    public Attachment(File file)
    {
        this.uuid = Uuid.generate();
        this.url = file.getAbsolutePath();
        this.name = file.getName();
        this.caption = null;
        this.mimeType = FileUtils.getMimeTypeFromPath(url);
        // Milliseconds divided by 1000 truncate to whole seconds, e.g. 1700000000987 ms becomes
        // 1700000000.
        this.createdAt = new Date().getTime() / 1000l;
    }

    public Attachment(String name, String caption, String url)
    {
        // Derives uuid, mimeType and createdAt from the path through the File constructor, then
        // replaces the file-derived name and a null caption with the given values.
        this(new File(url));

        this.name = name;
        this.caption = caption;
    }

    public Attachment(JSONObject json) throws JSONException
    {
        // Every key is optional and defaults to null, or 0 for created_at, so unlike the File
        // constructors this one can leave url null; "urlCached" is camelCase while the other keys
        // are snake_case, matching toJson.
        this.uuid = JsonUtils.optString(json,"uuid", null);
        this.cachedUuid = JsonUtils.optString(json,"cached_uuid", null);
        this.url = JsonUtils.optString(json,"url", null);
        this.urlCached = JsonUtils.optString(json, "urlCached", null);
        this.mimeType = JsonUtils.optString(json,"mime_type", null);
        this.name = JsonUtils.optString(json,"name", null);
        this.caption = JsonUtils.optString(json,"caption", null);
        this.createdAt = JsonUtils.optLong(json,"created_at", 0L);
        this.who = JsonUtils.optString(json,"who", null);
        this.watermark = JsonUtils.optString(json,"watermark", null);
        this.watermarkLatitude = JsonUtils.optString(json,"watermark_latitude", null);
        this.watermarkLongitude = JsonUtils.optString(json,"watermark_longitude", null);
    }

    public static String formatCreatedAt(long createdAt)
    {
        // Zero marks an unknown creation time and yields "" rather than a 1970 date.
        if (createdAt == 0) return "";
        DateTime date = DateUtils.fromEpochSeconds(createdAt);
        return DateUtils.toLocal(date).format("MMM DD YYYY hh:mm:ss", Locale.getDefault());
    }

	public String getUrl() {
        return url;
    }

    public String getUrlCached(){
        return urlCached;
    }

    public String getUuid(){
        return uuid;
    }

    public Uri toUri(){
        if(urlCached == null) return Uri.parse((url.startsWith("/storage") ? "file://" : "") + url);
        return Uri.parse((urlCached.startsWith("/storage") ? "file://" : "") +urlCached);
    }

    public String getCachedUuid(){
        return cachedUuid;
    }

    public JSONObject toJson() throws JSONException
    {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so null uuid, url and similar fields
        // are simply absent from the output, and the JSON constructor's null defaults restore
        // them.
        json.put("uuid", this.uuid);
        json.put("cached_uuid", this.cachedUuid);
        json.put("url", this.url);
        json.put("urlCached", this.urlCached);
        json.put("name", this.name);
        json.put("caption", this.caption);
        json.put("mime_type", this.mimeType);
        json.put("created_at", this.createdAt);
        // The watermark fields are written as JSONObject.NULL when null, so their keys are always
        // present.
        json.put("who", (this.who == null) ? JSONObject.NULL : this.who);
        json.put("watermark", (this.watermark == null) ? JSONObject.NULL : this.watermark);
        json.put("watermark_latitude", (this.watermarkLatitude == null) ? JSONObject.NULL : this.watermarkLatitude);
        json.put("watermark_longitude", (this.watermarkLongitude == null) ? JSONObject.NULL : this.watermarkLongitude);
        return json;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setName(String name){
        this.name = name;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setUrlCached(String urlCached){
        this.urlCached = urlCached;
    }

    public void setUuid(String uuid){
        this.uuid = uuid;
    }

    public void setCachedUuid(String cachedUuid) { this.cachedUuid = cachedUuid; }

    public boolean exists()
    {
        //checks values either urlCached or url values
        if(urlCached != null) return getCachedFile().exists();
        return getOriginalFile().exists();
    }

    @Override
    public int compareTo(Attachment other)
    {
        // Ascending by createdAt; Long.compareTo avoids the overflow a subtraction of two longs
        // could cause.
        return Long.valueOf(this.createdAt).compareTo(other.createdAt);
    }

	public boolean hasOriginalFile()
	{
		return getOriginalFile().exists();
	}

    public File getCachedFile(){
        return new File(getUrlCached());
    }

    @Override
    public boolean equals(Object rhs)
    {
        // Two attachments with the same url are equal even when their uuids differ; hashCode must
        // stay consistent with this.
        if(rhs instanceof Attachment) return((Attachment)rhs).getUrl().equals(url);
        return false;
    }

    public String getCaption() {
        return caption;
    }

    public String getFileSafeName()
    {
        // Only colons change, e.g. "12:30 site" becomes "12-30 site".
        return getName().replace(':', '-');
    }

    @Override
    public int hashCode()
    {
        // Only the url, the one field equals compares.
        return HashCodeUtils.hashCodeOf(url);
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public Uri getContentUri(Context context){
        // Prefers the cached path; FileProvider needs this authority to match a provider declared
        // in the manifest and throws IllegalArgumentException for files outside its configured
        // paths.
        String cacheUrl = (urlCached == null) ? url : urlCached;
        return FileProvider.getUriForFile(context, "com.ixsatra.app.provider", new File(cacheUrl));
    }

	public File getOriginalFile()
	{
		return new File(getUrl());
	}

    public String getMimeType()
    {
        return this.mimeType;
    }

    @Override
	public String toString()
	{
		return String.format(Locale.US, "<Attachment %s>", url);
	}

    public String getName() {
        return name;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // The write order must match the Parcel constructor's read order exactly; cachedUuid and
        // urlCached are not written, so an unparcelled copy has them null and resolves through
        // url.
        ParcelUtils.writeString(dest, this.uuid);
        ParcelUtils.writeString(dest, this.url);
        ParcelUtils.writeString(dest, this.name);
        ParcelUtils.writeString(dest, this.caption);
        ParcelUtils.writeString(dest, this.mimeType);
        ParcelUtils.writeLong(dest, this.createdAt);
        // Each watermark field is preceded by a flag that is true when the value is null, and the
        // string follows only when the flag is false.
        ParcelUtils.writeBoolean(dest, this.who == null);
        if (this.who != null) {
            ParcelUtils.writeString(dest, this.who);
        }
        ParcelUtils.writeBoolean(dest, this.watermark == null);
        if (this.watermark != null) {
            ParcelUtils.writeString(dest, this.watermark);
        }
        ParcelUtils.writeBoolean(dest, this.watermarkLatitude == null);
        if (this.watermarkLatitude != null) {
            ParcelUtils.writeString(dest, this.watermarkLatitude);
        }
        ParcelUtils.writeBoolean(dest, this.watermarkLongitude == null);
        if (this.watermarkLongitude != null) {
            ParcelUtils.writeString(dest, this.watermarkLongitude);
        }
    }

    private Attachment(Parcel in)
    {
        this.uuid = ParcelUtils.readString(in);
        this.url = ParcelUtils.readString(in);
        this.name = ParcelUtils.readString(in);
        this.caption = ParcelUtils.readString(in);
        this.mimeType = ParcelUtils.readString(in);
        this.createdAt = ParcelUtils.readPrimitiveLong(in);
        // A false flag means writeToParcel wrote a string next; skipping this read would shift
        // every later field.
        if (!ParcelUtils.readBoolean(in)) {
            this.who = ParcelUtils.readString(in);
        }
        if (!ParcelUtils.readBoolean(in)) {
            this.watermark = ParcelUtils.readString(in);
        }
        if (!ParcelUtils.readBoolean(in)) {
            this.watermarkLatitude = ParcelUtils.readString(in);
        }
        if (!ParcelUtils.readBoolean(in)) {
            this.watermarkLongitude = ParcelUtils.readString(in);
        }
    }

	public static final Parcelable.Creator<Attachment> CREATOR = new Parcelable.Creator<Attachment>() {
        @Override
		public Attachment createFromParcel(Parcel in) {
			return new Attachment(in);
		}

		@Override
		public Attachment[] newArray(int size) {
			return new Attachment[size];
		}
	};

    public long getSize()
    {
        // For image MIME types the size is the length of the bytes ImageUtils.shrinkImageToBytes
        // returns for url, falling back to the file's length on disk when that is null;
        // File.length gives 0 for a missing file, and urlCached is never consulted.
        if(ImageUtils.isImageMimeType(this.mimeType)){
            byte[] bytes = ImageUtils.shrinkImageToBytes(this.url);
            if(bytes != null) return bytes.length;
        }
        return new File(getUrl()).length();
    }
}
