package cn.cytatec.app.ui.auth

import android.app.Application
import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.config.ModelPoolStore
import cn.cytatec.app.core.conversation.ModelConfigRef
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.WorkgroupListResponse
import cn.cytatec.app.core.meeting.buildMeetingWgOptions
import cn.cytatec.app.core.net.dxJson
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val session = AuthSession(application)

    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state

    /**
     * 读取用户选中的图片：长边超过 2048 或大小超过 1500000 字节时等比缩放再 JPEG 重编码；
     * 原图已在限制内时原样返回。
     */
    private fun encodeForUpload(cr: ContentResolver, uri: Uri): Pair<ByteArray, String> {
        val original = cr.openInputStream(uri)?.use { it.readBytes() }
            ?: error("读取图片失败")
        val rawMime = cr.getType(uri)?.takeIf { it.startsWith("image/") } ?: "image/jpeg"
        // 无法解码出尺寸的内容按原样上传。
        val info = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(original, 0, original.size, info)
        val srcW = info.outWidth
        val srcH = info.outHeight
        if (srcW <= 0 || srcH <= 0) return original to rawMime

        // Caps the long edge at 2048 and never upscales. For example, 8000x6000 gives scale 0.256,
        // so the target is 2048x1536.
        val scale = minOf(1f, 2048.toFloat() / maxOf(srcW, srcH))
        // Images within both limits keep their original bytes and MIME type. An image over 1500000
        // bytes at scale 1 is still re-encoded as JPEG at its own size.
        if (scale >= 1f && original.size <= 1500000) return original to rawMime

        val opts = BitmapFactory.Options().apply {
            inSampleSize = sampleSizeFor(srcW, srcH, scale)
        }
        // If the full decode fails, the original bytes are uploaded instead.
        val decoded = BitmapFactory.decodeByteArray(original, 0, original.size, opts)
            ?: return original to rawMime
        val scaled = Bitmap.createScaledBitmap(
            decoded,
            maxOf((srcW * scale).toInt(), 1),
            maxOf((srcH * scale).toInt(), 1),
            true,
        )
        // createScaledBitmap can hand back the same bitmap when the size is unchanged, so
        // recycling it here would break the compress below.
        if (scaled != decoded) decoded.recycle()
        val out = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 85, out)
        scaled.recycle()
        return out.toByteArray() to "image/jpeg"
    }

    /** 选取下采样后仍不小于目标尺寸的最大 inSampleSize（2 的幂，不超过 32）。 */
    private fun sampleSizeFor(srcW: Int, srcH: Int, scale: Float): Int {
        // Halves while the subsampled size still meets the target, so the later scaling only
        // shrinks. For 8000x6000 to 2048x1536, size 2 gives 4000x3000 and size 4 gives 2000x1500,
        // which is too small, so the result is 2.
        var size = 1
        while (size * 2 <= 32 &&
            srcW / (size * 2) >= (srcW * scale).toInt() &&
            srcH / (size * 2) >= (srcH * scale).toInt()
        ) {
            size *= 2
        }
        return size
    }

    private fun loadWorkgroups() {
        if (!session.isAuthenticated) return
        // The flag is set before launching, so a second call made during a load returns early.
        if (_state.value.loadingWorkgroups) return
        _state.update { it.copy(loadingWorkgroups = true) }
        viewModelScope.launch {
            try {
                val client = session.api
                val response = client.request("GET", "${AppConfig.v1Api}/user/workgroups")
                client.requireOk(response)
                val json = dxJson.parseToJsonElement(response.body).jsonObject
                // Accepts both a body wrapped in "data" and a bare object.
                val dataEl = json["data"] as? JsonObject ?: json
                val payload = dxJson.decodeFromJsonElement(WorkgroupListResponse.serializer(), dataEl)
                val options = buildMeetingWgOptions(payload.workgroups)
                // 以全部工组 id 作为模型池的工组种子
                ModelPoolStore.seedWgsOnce(
                    getApplication(),
                    options.map { it.id },
                )
                _state.update {
                    it.copy(
                        loadingWorkgroups = false,
                        meetingWorkgroups = options,
                        seededWgIds = ModelPoolStore.wgIds(getApplication()),
                    )
                }
            } catch (error: Exception) {
                // On failure, the previously loaded workgroups stay in state.
                _state.update {
                    it.copy(
                        loadingWorkgroups = false,
                        errorMessage = "工组加载失败：${error.message ?: "网络异常"}",
                    )
                }
            }
        }
    }

    /**
     * 解析会议角色使用的模型配置 id：依次尝试角色自己的模型、角色记录本身（仅当属于工组时）、
     * 所属工组的模型，都取不到时落到 free 兜底。
     */
    private suspend fun resolveMeetingConfigId(item: MeetingRoleItem): String? {
        // 查询单条模型配置，失败或 id 为空时返回 null
        suspend fun cfg(id: String): String? {
            val resolved = runCatching {
                val client = session.api
                val response = client.request(
                    "GET",
                    AppConfig.v1Api + "/user/model-config/" + URLEncoder.encode(id, "UTF-8"),
                )
                client.requireOk(response)
                val json = dxJson.parseToJsonElement(response.body).jsonObject
                val dataEl = json["data"] as? JsonObject ?: json
                dxJson.decodeFromJsonElement(ModelConfigRef.serializer(), dataEl).id
            }.getOrNull()
            return resolved?.takeIf { it.isNotBlank() }
        }

        item.modelId.takeIf { it.isNotBlank() }?.let { cfg(it) }?.let { return it }
        if (item.wgId.isNotBlank()) {
            // The role's own id is tried as a config only for roles that belong to a workgroup.
            cfg(item.id)?.let { return it }
            // Comes from the last loaded workgroups. If none have loaded yet, this step is
            // skipped.
            val agentModelId = _state.value.meetingWorkgroups
                .firstOrNull { it.id == item.wgId }
                ?.agentModelId
            if (agentModelId != null) {
                cfg(agentModelId)?.let { return it }
            }
        }
        return freeCfgId()
    }
}
