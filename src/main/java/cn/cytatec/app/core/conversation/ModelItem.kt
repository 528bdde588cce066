package cn.cytatec.app.core.conversation

import kotlinx.serialization.Serializable

/** 单个模型项 */
@Serializable
data class ModelItem(
    val id: String = "",
    val model_id: String = "",
    val name: String? = null,
    val short_name: String? = null,
    val provider: String? = null,
    val provider_name: String? = null,
    val context_window: Int? = null,
    val credit_factor: Double? = null,
    val credit_factor_in: Double? = null,
    val credit_factor_out: Double? = null,
    val credit_factor_hit: Double? = null,
    val credit_factor_write: Double? = null,
    val workgroup: Boolean = false
) {
    /** 展示用 label：优先 short_name → name → model_id */
    val label: String
        get() = short_name?.takeIf { it.isNotBlank() }
            ?: name?.takeIf { it.isNotBlank() }
            ?: model_id
}
