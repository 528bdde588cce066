/*
 * Keeps two separate id sets, models and work groups, in private preferences, each with its own
 * seeded flag. Seeding fills a set only on the first call; toggling then flips one id and returns
 * the updated set.
 */
package cn.cytatec.app.core.config

import android.content.Context
import android.content.SharedPreferences

/**
 * 本机保存的「模型池」可见格子 id 与工作组 id。
 * 首次可由 [seedModelsOnce]/[seedWgsOnce] 用列表全集初始化。
 */
object ModelPoolStore {
    private const val FILE = "dx_pool"
    private const val KEY_MODELS = "model_ids"
    private const val KEY_WGS = "wg_ids"
    private const val KEY_SEEDED_M = "seeded_models"
    private const val KEY_SEEDED_W = "seeded_wgs"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Copies the stored set with toSet, since a set returned by getStringSet must not be modified.
     */
    fun modelIds(context: Context): Set<String> = prefs(context)
        .getStringSet(KEY_MODELS, emptySet())!!
        .toSet()

    fun wgIds(context: Context): Set<String> = prefs(context)
        .getStringSet(KEY_WGS, emptySet())!!
        .toSet()

    fun toggleModel(context: Context, id: String): Set<String> {
        val s = modelIds(context).toMutableSet()
        // add returns false when the id is already present, so that case removes it: toggling "a"
        // on {"a","b"} gives {"b"}.
        if (!s.add(id)) s.remove(id)
        prefs(context).edit().putStringSet(KEY_MODELS, s).apply()
        return s
    }

    fun toggleWg(context: Context, id: String): Set<String> {
        val s = wgIds(context).toMutableSet()
        if (!s.add(id)) s.remove(id)
        prefs(context).edit().putStringSet(KEY_WGS, s).apply()
        return s
    }

    /** 仅在从未初始化过模型池时写入；再次调用不会覆盖用户后来的开关。 */
    fun seedModelsOnce(context: Context, modelIds: Collection<String>) {
        // The set and the flag are written in one edit, so both are applied together.
        if (prefs(context).getBoolean(KEY_SEEDED_M, false)) return
        prefs(context)
            .edit()
            .putStringSet(KEY_MODELS, modelIds.toSet())
            .putBoolean(KEY_SEEDED_M, true)
            .apply()
    }

    fun seedWgsOnce(context: Context, wgIds: Collection<String>) {
        if (prefs(context).getBoolean(KEY_SEEDED_W, false)) return
        prefs(context)
            .edit()
            .putStringSet(KEY_WGS, wgIds.toSet())
            .putBoolean(KEY_SEEDED_W, true)
            .apply()
    }
}
