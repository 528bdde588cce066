/*
 * Maps guest group wire strings to groups and their chip labels.
 */
package cn.cytatec.app.core.auth

/** 访客分组：免费组 + 轻型组A。 */
enum class GuestWorkgroup(val wire: String) {
    FREE("free"),
    EDITOR("editor");

    val chipLabel get() = if (this == EDITOR) "轻型•A" else "免费•A"

    companion object {
        /**
         * Null or unknown values fall back to FREE.
         */
        fun fromWire(v: String?) = if (v == "editor") EDITOR else FREE
    }
}
