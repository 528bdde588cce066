/*
 * Merges a built-in map and a remote map of names to image strings, and exposes the result as
 * Compose state so readers recompose when it changes.
 */
package cn.cytatec.app.core.avatar

import androidx.compose.runtime.mutableStateOf

/**
 * 头像池：**内置常驻** ∪ **后端扩充**。
 * 后端池**覆盖同名**内置头像，并追加内置没有的新头像。
 */
object AvatarPool {
    private var builtin: Map<String, String> = emptyMap()
    private var remote: Map<String, String> = emptyMap()
    private val _faces = mutableStateOf<Map<String, String>>(emptyMap())
    val faces: Map<String, String> get() = _faces.value

    /**
     * Remote entries come last, so they win on shared names: builtin {a:1} plus remote {a:2, b:3}
     * gives {a:2, b:3}.
     */
    private fun refresh() { _faces.value = builtin + remote }

    /** 内置目录常驻种入（空表不覆盖）。 */
    fun setBuiltin(map: Map<String, String>) { if (map.isNotEmpty()) { builtin = map; refresh() } }

    /** 后端池覆盖/追加（空列表忽略）。 */
    fun setRows(rows: List<AvatarPoolRow>) {
        if (rows.isNotEmpty()) { remote = rows.associate { it.name to it.dataUrl }; refresh() }
    }
}
