/*
 * Plain immutable holder for a user's id, display name, role and avatar strings.
 */
package cn.cytatec.app.core.auth

data class SessionUser(
    val userId: String,
    val displayName: String,
    val role: String,
    val avatar: String,
)
