/*
 * Keeps the access and refresh tokens in encrypted shared preferences and applies every write
 * asynchronously. saveRotated always replaces the access token but keeps the stored refresh token
 * when the new one is blank. hasSession is true if either token is non-blank, and clear drops
 * both.
 */
package cn.cytatec.app.core.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

class TokenStore(context: Context) {
    /**
     * Key names are encrypted with AES256-SIV and values with AES256-GCM, under a master key built
     * from the application context.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context.applicationContext,
        FILE,
        MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build(),
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    var accessToken: String?
        get() = prefs.getString(KEY_ACCESS, null)
        set(value) = prefs.edit().putString(KEY_ACCESS, value).apply()

    var refreshToken: String?
        get() = prefs.getString(KEY_REFRESH, null)
        set(value) = prefs.edit().putString(KEY_REFRESH, value).apply()

    /** 保存一轮轮换后的令牌（accessToken 必写；refreshToken 若非空则覆盖，否则保留旧值）。 */
    fun saveRotated(access: String?, refresh: String?) {
        prefs.edit().putString(KEY_ACCESS, access).apply()
        // Example: saveRotated("a2", "") writes "a2" and leaves the old refresh token in place. A
        // null access removes the stored access token.
        if (!refresh.isNullOrBlank()) prefs.edit().putString(KEY_REFRESH, refresh).apply()
    }

    fun hasSession(): Boolean = !accessToken.isNullOrBlank() || !refreshToken.isNullOrBlank()

    fun clear() = prefs.edit().clear().apply()

    companion object {
        private const val FILE = "dx_tokens"
        private const val KEY_ACCESS = "access"
        private const val KEY_REFRESH = "refresh"
    }
}
