/*
 * Serializable guest quota counters and their caps; remaining() reads the counter matching a
 * workgroup.
 */
package cn.cytatec.app.core.auth

import kotlinx.serialization.Serializable

@Serializable
data class GuestQuota(
    val free_daily: Int = 0,
    val light_total: Int = 0,
    val light_daily: Int = 0,
    val free_daily_max: Int = 25,
    val light_total_max: Int = 30,
    val light_daily_max: Int = 10,
) {
    fun remaining(workgroup: GuestWorkgroup): Int = when (workgroup) {
        // Editor takes the tighter light limit: total 5, daily 3 gives 3.
        GuestWorkgroup.EDITOR -> minOf(light_total, light_daily)
        else -> free_daily
    }

    val isHardWall: Boolean get() = light_total <= 0
}
