/*
 * Caches coordinates per address string in a private SharedPreferences file, storing each one as a
 * JSON object with latitude and longitude. The point (0,0) counts as no result both when writing
 * and when reading.
 */
package com.ixsatra.app.maps

import android.content.Context
import com.google.android.gms.maps.model.LatLng
import org.json.JSONObject

object GeocodeCache {
    val preferencesName = "com.ixsatra.app.PREFERENCES_GEOCODE_CACHE"

    fun getLatLng(context: Context, address: String): LatLng? {
        val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        return jsonToLatLng(prefs.getString(address, null))
    }

    fun putLatLng(context: Context, address: String, latLng: LatLng?) {
        // A null result or exactly (0.0, 0.0) is not stored, so a failed lookup leaves any earlier
        // entry for the address unchanged.
        if (latLng == null || (latLng.latitude == 0.0 && latLng.longitude == 0.0)) return
        val latLngJson = latLngToJson(latLng)
        val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putString(address, latLngJson)
        editor.apply()
    }

    private fun latLngToJson(latLng: LatLng): String {
        val json = JSONObject()
        json.put("latitude", latLng.latitude)
        json.put("longitude", latLng.longitude)
        return json.toString()
    }

    private fun jsonToLatLng(latLngJson: String?): LatLng? {
        if (latLngJson == null) return null
        val json = JSONObject(latLngJson)
        val lat = json.optString("latitude").toDouble()
        val lng = json.optString("longitude").toDouble()
        // A stored (0,0) reads back as null, the same as a missing entry.
        if (lat == 0.0 && lng == 0.0) return null
        return LatLng(lat, lng)
    }
}
