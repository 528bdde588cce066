/*
 * Serializable holder for text content, a size, and an optional sha256 string.
 */
package cn.cytatec.app.core.file

import kotlinx.serialization.Serializable

/**
 * Fields absent from input decode to their defaults: empty, zero, null.
 */
@Serializable
data class CloudWsRead(
    val content: String = "",
    val size: Long = 0,
    val sha256: String? = null,
)
