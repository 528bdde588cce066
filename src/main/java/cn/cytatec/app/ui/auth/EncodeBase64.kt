package cn.cytatec.app.ui.auth

import android.util.Base64

/**
 * Base64 编码（不换行）。
 */
suspend fun encodeBase64(bytes: ByteArray): String =
    Base64.encodeToString(bytes, Base64.NO_WRAP)
