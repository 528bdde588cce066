package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.core.voice.AsrStream
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import java.util.UUID

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val session = AuthSession(application)
    private val repository = AuthRepository()
    private val _state = MutableStateFlow(
        AuthUiState(
            // 已登录但从未标记过信息卡时补一张。
            infoCardDelivered = !session.isAuthenticated || session.infoCardDelivered,
        ),
    )
    private val state = _state.asStateFlow()

    private val chat = ChatRepository()
    private val toolBridge = ToolBridge(application)
    private val attachmentUtils = AttachmentUtils(application)
    private val fileUtils = FileAttachmentUtils(application)
    // 语音合成播放器：语音发送的回答以流式方式播放。
    private val tts = TtsPlayer(application)
    private var streamJob: Job? = null

    override fun onCleared() {
        super.onCleared()
        // Wrapped so a failing abort cannot stop asr from being cleared or TTS from being stopped.
        runCatching { asr?.abort() }
        asr = null
        runCatching { tts.stop() }
    }

    fun setDraft(text: String) {
        _state.update { it.copy(draft = text) }
    }

    fun setVoiceMode(on: Boolean) {
        _state.update { it.copy(voiceMode = on) }
        if (!on) stopListening()
    }

    // ---- 语音输入：连续流式识别（核心库 voice.AsrStream）----
    // 识别文字实时落在输入框。
    // 每段终句拼进 voiceCommitted；输入框 = 开始说话时前已有的 voiceBase + 本轮累计。
    private var asr: AsrStream? = null
    /**
     * Volatile because the AsrStream callbacks may run off the thread that calls startListening.
     * The draft is always rebuilt from voiceBase + voiceCommitted.
     */
    @Volatile private var voiceBase = ""
    @Volatile private var voiceCommitted = ""

    fun startListening() {
        if (_state.value.isListening) return
        if (session.accessToken.isNullOrBlank()) {
            this._state.update { it.copy(error = "请先登录后使用语音") }
            return
        }
        // This snapshots the draft typed before speaking, and recognised text is appended after
        // it.
        voiceBase = _state.value.draft
        voiceCommitted = ""
        val stream = AsrStream(
            tokenProvider = { session.accessToken },
            onReady = { _state.update { it.copy(isListening = true, error = null) } },
            onPartial = { p -> _state.update { it.copy(draft = voiceBase + voiceCommitted + p) } },
            onSegment = { f -> if (f.isNotEmpty()) { voiceCommitted += f; _state.update { it.copy(draft = voiceBase + voiceCommitted) } } },
            onError = { e -> _state.update { it.copy(isListening = false, error = e) } },
            onFinish = { _state.update { it.copy(isListening = false) } },
        )
        // Stored before start so stopListening can abort the stream even before onReady fires.
        asr = stream
        stream.start()
    }

    /** 取消：放弃本轮识别。 */
    fun stopListening() {
        asr?.abort()
        asr = null
        // Set at once rather than waiting for onFinish from the aborted stream.
        _state.update { it.copy(isListening = false) }
    }

    fun send(text: String, viaVoice: Boolean = false) {
        val current = state.value
        // Only one stream runs at a time, and further sends are ignored until it ends.
        if (current.isStreaming) return
        // 发送时若还在听写，先收口。
        if (current.isListening) stopListening()

        // 只有上传完成的图片和解析完成的文件随消息发出。
        val imageAtts = current.attachments.filter { it.cacheUrl != null }
        // An image still uploading has neither cacheUrl nor error. Failed images are dropped from
        // the message without a prompt.
        val hasImageParsing = current.attachments.any { it.cacheUrl == null && it.error == null }
        val fileAtts = current.fileAttachments.filter { !it.parsing && it.error == null && !it.text.isNullOrEmpty() }
        val hasFileParsing = current.fileAttachments.any { it.parsing }
        val input = text.trim()
        val userContent = buildString {
            append(input)
            // 图片 tag 追在正文之后。
            if (imageAtts.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append(imageAtts.joinToString(separator = "\n") { a ->
                    val safeName = a.name.replace("\"", "")
                    """<img src="${a.cacheUrl}" alt="${safeName}">"""
                })
            }
            if (fileAtts.isNotEmpty()) {
                if (isNotEmpty()) append("\n\n")
                append(fileAtts.joinToString(separator = "\n\n") { a ->
                    "[文件:${a.name}]\n${a.text}"
                })
            }
        }
        if (userContent.isBlank()) {
            // 上传/解析未完成时内容可能为空，给出对应的提示。
            val msg = when {
                hasImageParsing -> "图片还在上传，传完再发"
                hasFileParsing -> "文件还在解析，稍等再发"
                else -> "请先输入内容或添加附件"
            }
            this@AuthViewModel._state.update { it.copy(error = msg) }
            return
        }

        // Guests count as unauthenticated. They need no model or workgroup and get no tool bridge.
        val isAuthenticated = current.isAuthenticated && !current.isGuest
        val modelId = current.selectedModelId.orEmpty()
        val workgroupId = current.selectedWorkgroupId?.takeIf { it.isNotBlank() }
        // 已登录用户需要选中的模型或工作组才能发送。
        if (isAuthenticated && modelId.isBlank() && workgroupId == null) {
            // 目录尚未拉到 / 被清空：提示并重新拉取。
            this@AuthViewModel._state.update { it.copy(error = "还没有可用模型，正在重新拉取，请稍后再试") }
            loadModels()
            return
        }

        val convId = current.openConversationId ?: UUID.randomUUID().toString()
        // Read from the snapshot before the update below sets openConversationId, so only the
        // first send of a conversation calls quickStart.
        val isNewConversation = current.openConversationId == null
        val isTopic = current.chatMode == "topic"
        val topicId = if (isTopic) (current.currentTopicId ?: UUID.randomUUID().toString()) else null
        // A title is sent only when the topic id was just generated. It is the first 60 characters
        // of the trimmed input.
        val topicTitleToCreate = if (isTopic && current.currentTopicId == null) input.take(60) else null
        // 话题模式：把当前话题已有的 user/assistant 历史作为 history 一并发送。
        val topicHistory: List<Pair<String, String>> = if (isTopic && topicId != null) {
            current.messages.filter { it.topicId == topicId && (it.role == "user" || it.role == "assistant") }
                .map { it.role to it.content }
        } else emptyList()

        // 先把 user 气泡推进 messages，清空输入与附件并进入流式状态。
        this@AuthViewModel._state.update {
            it.copy(
                messages = it.messages + ConversationMessage(
                    role = "user",
                    content = userContent,
                    topicId = topicId,
                    topicTitle = topicTitleToCreate,
                ),
                openConversationId = convId,
                openConversationTitle = it.openConversationTitle?.takeIf { t -> t.isNotBlank() && t != "新会话" }
                    ?: userContent.take(24),
                isStreaming = true,
                streamingContent = "",
                error = null,
                currentTopicId = topicId ?: it.currentTopicId,
                attachments = emptyList(),
                draft = "",
                fileAttachments = emptyList(),
            )
        }

        if (viaVoice) tts.startSession()
        if (isNewConversation) quickStart(convId, input, if (isTopic) "topic" else "chat")
        streamJob = viewModelScope.launch {
            val accumulated = StringBuilder()
            var errorText: String? = null
            try {
                chat.streamChat(
                    streamUrl = session.streamChatUrl,
                    token = session.accessToken,
                    message = userContent,
                    history = topicHistory,
                    modelId = modelId,
                    conversationId = convId,
                    workgroupId = workgroupId,
                    toolBridge = if (isAuthenticated) toolBridge else null,
                    isTopic = isTopic,
                    topicId = topicId,
                    isNewConversation = isNewConversation,
                    onToken = { delta ->
                        accumulated.append(delta)
                        this@AuthViewModel._state.update { it.copy(streamingContent = accumulated.toString()) }
                        if (viaVoice) tts.feed(delta)
                    },
                    onResult = { resultText ->
                        val finalText = if (resultText.isNotEmpty()) resultText else accumulated.toString()
                        val msg = ConversationMessage(
                            role = "assistant",
                            content = finalText,
                            topicId = topicId,
                        )
                        this@AuthViewModel._state.update {
                            it.copy(
                                messages = it.messages + msg,
                                streamingContent = "",
                                isStreaming = false,
                            )
                        }
                    },
                    onError = { msg -> errorText = msg },
                )
                // Suspends until speech finishes, so an error is shown only after playback ends.
                if (viaVoice) tts.finishSession(awaitPlayback = true)
                if (errorText != null) {
                    this@AuthViewModel._state.update { it.copy(isStreaming = false, streamingContent = "", error = errorText) }
                }
            } catch (e: Exception) {
                // Wrapped so a TTS failure cannot skip the state reset below.
                runCatching { if (viaVoice) tts.finishSession(awaitPlayback = true) }
                this@AuthViewModel._state.update {
                    it.copy(
                        isStreaming = false,
                        streamingContent = "",
                        error = e.message ?: "流式请求异常",
                    )
                }
            }
        }
    }

    /** 取消当前流。 */
    fun stopStreaming() {
        streamJob?.cancel()
        tts.stop()
    }

}
