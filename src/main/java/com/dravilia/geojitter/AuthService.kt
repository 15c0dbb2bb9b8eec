/*
 * Signs a user in, stores the returned tokens in preferences, and hands out an access token that
 * is renewed through the refresh endpoint once the stored expiry passes. The session property
 * rereads the preferences on every access, so signIn, validToken and signOut always see each
 * other's latest writes, and a refused refresh clears everything.
 */
package com.dravilia.geojitter

import android.content.Context
import org.json.JSONObject

/** Signs in with the backend; the session is kept in SharedPreferences, so it survives a restart. */
class AuthService(context: Context) {
    data class Session(val email: String, val access: String, val refresh: String, val expiresAt: Long)

    private val prefs = context.getSharedPreferences("auth", Context.MODE_PRIVATE)

    val session: Session?
        get() = prefs.getString("email", null)?.let {
            Session(it, prefs.getString("access", "")!!, prefs.getString("refresh", "")!!, prefs.getLong("expires", 0))
        }
    val isSignedIn get() = session != null

    suspend fun signIn(email: String, password: String) {
        val r = postJson("$backendUrl/auth/signin", emptyMap(), JSONObject().put("email", email).put("password", password))
        // Any other failure status falls through to the refresh_token check and is reported as the
        // internal error message.
        if (r.code == 401) throw Exception("Wrong email or password.")
        if (!r.body.has("refresh_token")) throw Exception(ApiClient.MESSAGES["internal_error"])
        save(email, r.body)
    }

    fun signOut() = prefs.edit().clear().apply()

    /** The access token, refreshed when expired or forced; null without a session or when the refresh is refused. */
    suspend fun validToken(force: Boolean = false): String? {
        val s = session ?: return null
        // expiresAt is in whole seconds, so the clock is cut to seconds: with expiresAt 1000, a
        // call at 999.9 s returns the stored token and a call at 1000.0 s refreshes it.
        if (!force && System.currentTimeMillis() / 1000 < s.expiresAt) return s.access
        val r = postJson("$backendUrl/auth/refresh", emptyMap(), JSONObject().put("refresh_token", s.refresh))
        if (!r.body.has("access_token")) return null.also { signOut() }
        save(s.email, r.body)
        return session?.access
    }

    /**
     * A refresh answer without refresh_token keeps the session's old one; a missing access_token
     * or expires_at throws here.
     */
    private fun save(email: String, j: JSONObject) = prefs.edit().putString("email", email)
        .putString("access", j.getString("access_token")).putString("refresh", j.optString("refresh_token", session?.refresh))
        .putLong("expires", j.getLong("expires_at")).apply()
}
