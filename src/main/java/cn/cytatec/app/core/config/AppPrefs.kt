/*
 * Stores the chosen theme id in private preferences; themeId falls back to DesignThemeDefaults.id
 * until setThemeId has written a value.
 */
package cn.cytatec.app.core.config

import android.content.Context

/**
 * 客户端本地偏好（当前保存主题 id）。
 */
object AppPrefs {
    private const val FILE = "dx_prefs"
    private const val KEY_THEME = "theme_id"

    fun themeId(context: Context): String =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .getString(KEY_THEME, null) ?: DesignThemeDefaults.id

    /**
     * apply updates the in-memory value at once and saves to disk in the background.
     */
    fun setThemeId(context: Context, id: String) {
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME, id)
            .apply()
    }
}
