/*
 * Serializable response holding avatar pool rows, which default to empty when absent.
 */
package cn.cytatec.app.core.avatar

import kotlinx.serialization.Serializable

@Serializable
data class AvatarPoolResponse(val pool: List<AvatarPoolRow> = emptyList())
