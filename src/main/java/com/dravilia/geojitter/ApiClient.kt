/*
 * Sends an address and an optional radius as JSON to the backend location endpoint, along with a
 * bearer token and device headers. It turns the reply into a Point, or into an ApiError whose
 * message comes from MESSAGES. point gets a token from auth and calls send. On a not_signed_in
 * error it calls validToken(true) and tries exactly once more. The device id is created and stored
 * in shared preferences on first use, then reused by every later request.
 */
package com.dravilia.geojitter

import android.content.Context
import android.os.Build
import android.provider.Settings
import org.json.JSONObject
import java.util.UUID

/** Sends address requests to the backend's location endpoint, retrying once with a refreshed token. */
class ApiClient(private val context: Context, private val auth: AuthService) {
    companion object {
        /**
         * Returns the id saved under "id" in the "device" preferences, or creates an "android-"
         * plus random UUID id on first call. apply writes asynchronously, so the new id is
         * returned before it is on disk.
         */
        fun deviceId(context: Context): String {
            val prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE)
            var id = prefs.getString("id", null)
            if (id == null) {
                id = "android-" + UUID.randomUUID().toString()
                prefs.edit().putString("id", id).apply()
            }
            return id
        }

        fun deviceName(context: Context): String {
            // Uses the device name the user set when it is present and not blank, otherwise
            // manufacturer and model joined by a space.
            return Settings.Global.getString(context.contentResolver, Settings.Global.DEVICE_NAME)
                ?.takeIf { it.isNotBlank() }
                ?: "${Build.MANUFACTURER} ${Build.MODEL}"
        }

        val MESSAGES = mapOf(
            "not_signed_in" to "Please sign in again.",
            "subscription_required" to "You need an active subscription. Subscribe on the website, then try again.",
            "missing_device_id" to "Couldn't identify this phone. Please try again.",
            "device_limit_reached" to "You've reached your device limit. Remove a device in My account on the website.",
            "rate_limited" to "That's a lot of tries! Please wait a minute.",
            "invalid_address" to "Please type an address between 3 and 300 characters.",
            "invalid_radius" to "Radius must be between 5 and 5,000 meters.",
            "monthly_limit_reached" to "You've reached this month's fair-use limit.",
            "address_not_found" to "We couldn't find that address. Try adding the city and country.",
            "geocoder_unavailable" to "The map service is busy. Please try again in a moment.",
            "network" to "No internet connection. Please try again.",
            "internal_error" to "Something went wrong on our side. Please try again.",
        )
    }

    data class Point(val lat: Double, val lon: Double, val address: String, val used: Int?, val limit: Int?)

    /**
     * A code missing from MESSAGES still gets the internal_error message, while code keeps the raw
     * value.
     */
    class ApiError(val code: String) : Exception(MESSAGES[code] ?: MESSAGES["internal_error"]) {
        val needsSignIn get() = code == "not_signed_in"
        val needsSubscription get() = code == "subscription_required"
    }

    /** Requests a point for the address. Throws `ApiError`. */
    suspend fun point(address: String, radius: Int?): Point {
        // Having no token fails at once, with no retry.
        val token = auth.validToken() ?: throw ApiError("not_signed_in")
        return try {
            send(address, radius, token)
        } catch (error: ApiError) {
            // Only not_signed_in leads to the second attempt, and an error from that attempt
            // propagates without another try.
            if (!error.needsSignIn) throw error
            // If no token comes back, the original error is rethrown.
            val fresh = auth.validToken(true) ?: throw error
            send(address, radius, fresh)
        }
    }

    private suspend fun send(address: String, radius: Int?, token: String): Point {
        // radius is left out of the body when it is null.
        val body = JSONObject().put("address", address).apply {
            if (radius != null) put("radius", radius)
        }
        val headers = mapOf(
            "Authorization" to "Bearer $token",
            "x-device-id" to deviceId(context),
            "x-device-name" to deviceName(context),
            "x-platform" to "android",
        )
        // Only NetworkError becomes ApiError("network"); other exceptions pass through unchanged.
        val result = try {
            postJson("$backendUrl/api/public/location", headers, body)
        } catch (e: NetworkError) {
            throw ApiError("network")
        }
        val json = result.body

        // Success needs both status 200 and a lat field; a 200 without lat falls to the error
        // path.
        if (result.code == 200 && json.has("lat")) {
            // used and limit are null when the reply has no usage object, and optInt yields 0 for
            // a key missing inside it.
            val usage = json.optJSONObject("usage")
            return Point(
                lat = json.getDouble("lat"),
                lon = json.getDouble("lon"),
                address = json.optString("address", address),
                used = usage?.optInt("used"),
                limit = usage?.optInt("limit"),
            )
        }
        // The server's error string becomes the code, or internal_error when it is absent or
        // empty.
        throw ApiError(json.optString("error").ifEmpty { "internal_error" })
    }
}
