package com.draritro.yecircle

import android.content.Context

/**
 * Access and refresh tokens of one server, kept in private preferences under that server's key,
 * so switching servers never sends one server's tokens to another.
 */
class TokenStore(context: Context, apiBaseUrl: String) {
    private val preferences = context.getSharedPreferences("ye_circle_tokens", Context.MODE_PRIVATE)
    /**
     * If serverKey throws, the raw base URL is the key. "|" separates the key from the token name.
     */
    private val prefix = runCatching { V4ServerDirectory.serverKey(apiBaseUrl) }.getOrDefault(apiBaseUrl) + "|"

    fun access(): String? = preferences.getString(prefix + "access_token", null)

    fun refresh(): String? = preferences.getString(prefix + "refresh_token", null)

    /** A null refresh token keeps the stored one, for servers that don't rotate it. */
    fun save(access: String, refresh: String?) {
        val editor = preferences.edit().putString(prefix + "access_token", access)
        // A null refresh token leaves the previously stored one in place.
        if (refresh != null) editor.putString(prefix + "refresh_token", refresh)
        editor.apply()
    }

    fun clear() {
        // Only this server's two tokens are removed. Other servers' tokens stay.
        preferences.edit().remove(prefix + "access_token").remove(prefix + "refresh_token").apply()
    }
}
