package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.conversation.ModelConfigRef
import cn.cytatec.app.core.meeting.WorkgroupListResponse
import cn.cytatec.app.core.meeting.buildLockedQueue
import cn.cytatec.app.core.meeting.createMeetingUserMessage
import cn.cytatec.app.core.net.dxJson
import java.net.URLEncoder
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private lateinit var session: AuthSession
    private lateinit var _state: MutableStateFlow<AuthUiState>
    val state: StateFlow<AuthUiState> get() = _state
    private var streamJob: Job? = null

    @Volatile
    private var meetingAbort = false

    private var freeCfgCache: String? = null
    /// 查免费组工作组 modelConfigId（缓存）。
    private suspend fun freeCfgId(): String? {
        freeCfgCache?.let { return it }
        val workgroups = runCatching {
            val api = session.api
            val r = api.request("GET", "${AppConfig.v1Api}/user/workgroups")
            api.requireOk(r)
            val root = dxJson.parseToJsonElement(r.body).jsonObject
            // Accepts a body wrapped in "data" or a bare object.
            val data = (root["data"] as? JsonObject) ?: root
            dxJson.decodeFromJsonElement(WorkgroupListResponse.serializer(), data).workgroups
        }.getOrNull() ?: return null
        val modelConfigId = workgroups.firstOrNull { it.id == "free" }?.agentModelId ?: return null
        val id = runCatching {
            val api = session.api
            val r = api.request(
                "GET",
                "${AppConfig.v1Api}/user/model-config/${URLEncoder.encode(modelConfigId, "UTF-8")}"
            )
            api.requireOk(r)
            val root = dxJson.parseToJsonElement(r.body).jsonObject
            val data = (root["data"] as? JsonObject) ?: root
            dxJson.decodeFromJsonElement(ModelConfigRef.serializer(), data).id
        }.getOrNull()?.takeIf { it.isNotBlank() }
        // Only a found id is cached; a failure or missing value is retried on the next call.
        if (id != null) freeCfgCache = id
        return id
    }

    fun runMeeting(text: String) {
        val st = _state.value
        if (!st.isAuthenticated || st.isGuest) {
            setSendError("会议功能需登录账号使用"); return
        }
        if (!st.meetingActive) { setSendError("请先点「开始开会」"); return }
        if (st.meetingRunning || st.isStreaming) return   // 队列进行中禁止插入
        if (st.speakerQueue.isEmpty()) {
            setSendError("请先在成员池点选发言人组成发言队列"); return
        }
        val message = text.trim(); if (message.isEmpty()) return
        // Cleared here so a stop from an earlier meeting does not end this one at once.
        meetingAbort = false
        val tag = st.meetingFolder; val round = st.meetingRound
        // A zero or negative round count still gives one pass over the queue.
        val rounds = st.meetingRounds.coerceAtLeast(1)
        _state.update {
            it.copy(
                sendError = null, attachments = emptyList(),
                meetingMessages = it.meetingMessages +
                    createMeetingUserMessage(message, tag, round),
                meetingRunning = true, meetingError = null
            )
        }
        streamJob = viewModelScope.launch {
            // The queue is snapshotted once, so edits to speakerQueue during the run do not change
            // who speaks or in what order.
            val locked = buildLockedQueue(_state.value.speakerQueue) // 锁定快照
            _state.update { it.copy(lockedQueue = locked) }
            try {
                for (r in 0 until rounds) {
                    if (meetingAbort || !_state.value.meetingActive) break
                    for (speaker in locked) {
                        // The stop flag is checked only between speakers, so a speaker already
                        // sending finishes first.
                        if (meetingAbort || !_state.value.meetingActive) break
                        _state.update { it.copy(activeSpeaker = speaker) }
                        // 传该文件夹当前的会议消息清单。
                        val rounds = _state.value.meetingMessages.filter { it.folder == tag }
                        sendSpeakerMessage(speaker, rounds)
                    }
                }
            } finally {
                // Runs on completion, break or cancellation, so meetingRunning and isStreaming are
                // always cleared and a later runMeeting is not blocked by the guard above.
                _state.update {
                    it.copy(
                        isStreaming = false, streamingText = "",
                        lockedQueue = emptyList(), activeSpeaker = null,
                        meetingRunning = false, streamingMessageId = null
                    )
                }
            }
        }
    }
}
