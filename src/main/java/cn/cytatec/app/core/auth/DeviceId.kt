/*
 * Supplies a per-installation identifier stored in private SharedPreferences, generating a UUID
 * only when nothing usable is saved.
 */
package cn.cytatec.app.core.auth

import android.content.Context

import java.util.UUID

/** 设备唯一标识：首次访问（或已存值为空白时）生成 UUID 并持久化。 */
object DeviceId {
    private const val PREF = "dx_device"
    private const val KEY = "device_id"

    fun get(context: Context): String {
        // applicationContext makes any Context read the same preferences file.
        val sp = context.applicationContext.getSharedPreferences(PREF, Context.MODE_PRIVATE)
        val saved = sp.getString(KEY, null)
        // A blank stored value counts as missing and is overwritten.
        if (!saved.isNullOrBlank()) return saved
        return UUID.randomUUID().toString().also { sp.edit().putString(KEY, it).apply() }
    }
}
