package cn.cytatec.app.ui.auth

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.file.FileExtract
import cn.cytatec.app.core.net.dxJson
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val session: AuthSession = RumenxSession.getInstance(application).authSession

    private val _state = MutableStateFlow(AuthUiState())

    // 移除待发送图片
    fun removeAttachment(id: String) {
        _state.update { it.copy(attachments = it.attachments.filterNot { item -> item.id == id }) }
    }

    // 移除待发送通用文件附件
    fun removeFileAttachment(id: String) {
        _state.update { it.copy(fileAttachments = it.fileAttachments.filterNot { item -> item.id == id }) }
    }

    // 选择文件：图片转交 addImage，其余抽取可读文本
    fun addFile(uri: Uri, displayName: String) {
        val resolver = getApplication<Application>().contentResolver
        // A failing type lookup counts as unknown, so the file takes the text-extraction path
        // instead of aborting.
        val mime = runCatching { resolver.getType(uri) }.getOrNull()
        if (mime != null && mime.startsWith("image/")) {
            addImage(uri, displayName)
            return
        }
        // The id is fixed before launching so the async result can find its own entry later.
        val id = java.util.UUID.randomUUID().toString()
        _state.update {
            it.copy(
                fileAttachments = it.fileAttachments + DxFileAttachment(
                    id = id,
                    name = displayName,
                    downloadUrl = uri.toString()
                )
            )
        }
        viewModelScope.launch {
            val parsed: FileExtract.Outcome = withContext(Dispatchers.IO) {
                FileExtract.extract(resolver, uri, displayName)
            }
            // Matching by id means that if the user removed the entry while extraction ran, the
            // result is dropped rather than re-added.
            _state.update { s ->
                s.copy(fileAttachments = s.fileAttachments.map {
                    if (it.id == id) it.copy(
                        size = parsed.size,
                        category = parsed.category,
                        text = parsed.text,
                        extracting = false,
                        error = parsed.error
                    ) else it
                })
            }
        }
    }

    // 选择图片：上传至 /upload-image，成功后写入图片 URL
    fun addImage(uri: Uri, displayName: String) {
        val id = java.util.UUID.randomUUID().toString()
        // The entry is listed right away with the local URI. It is patched by id once the upload
        // finishes or fails.
        _state.update {
            it.copy(attachments = it.attachments + DxAttachment(id, displayName, uri.toString()))
        }
        viewModelScope.launch {
            try {
                val resolver = getApplication<Application>().contentResolver
                val (bytes, mime) = withContext(Dispatchers.IO) {
                    imageBytesAndMime(getApplication(), resolver, uri)
                }
                // Encoding is kept off the main thread because large images make this costly.
                val b64 = withContext(Dispatchers.IO) { toBase64(bytes) }
                val payload = buildJsonObject {
                    put("imageBase64", b64)
                    put("mimeType", mime)
                    put("fileName", displayName)
                }
                val api = session.api
                val body = dxJson.encodeToString(JsonObject.serializer(), payload)
                val res = api.request("POST", "/upload-image", body)
                api.requireOk(res)
                // 支持两种形态：根键 或 data 包裹键
                val envelope = dxJson.parseToJsonElement(res.body).jsonObject
                // "data" is unwrapped only when it is a JSON object. Otherwise the root object is
                // decoded.
                val inner = (envelope["data"] as? JsonObject) ?: envelope
                val uploaded = dxJson.decodeFromJsonElement(UploadImageResponse.serializer(), inner)
                // When url is blank, the URL is built from the id, e.g. id "/img/a.png" gives
                // "${apiBase}/img/a.png", so no double slash.
                val relUrl = if (uploaded.url.isNotBlank()) uploaded.url else "${AppConfig.apiBase}/${uploaded.id.trimStart('/')}"
                _state.update { s ->
                    s.copy(
                        attachments = s.attachments.map {
                            if (it.id == id) it.copy(imageUrl = relUrl, uploading = false, error = null) else it
                        }
                    )
                }
            } catch (e: Exception) {
                // 上传失败：在对应附件上记录错误信息
                android.util.Log.e("DxUpload", "upload-image FAILED: ${e.message}", e)
                // Every failure lands here: read, request, non-OK status or parse. A null message
                // falls back to a fixed text.
                _state.update { s ->
                    s.copy(
                        attachments = s.attachments.map {
                            if (it.id == id) it.copy(uploading = false, error = e.message ?: "图片上传失败") else it
                        }
                    )
                }
            }
        }
    }

}
