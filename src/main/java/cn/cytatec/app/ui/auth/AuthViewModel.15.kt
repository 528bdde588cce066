package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.meeting.ActiveSpeaker
import cn.cytatec.app.core.meeting.MeetingMessage
import cn.cytatec.app.core.meeting.buildMeetingApiMessages
import cn.cytatec.app.core.meeting.createMeetingAssistantPlaceholder
import cn.cytatec.app.core.meeting.createMeetingSeparator
import cn.cytatec.app.core.net.dxJson
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class AuthViewModel(application: Application) : AndroidViewModel(application) {

    private val session: AuthSession
    private val _state = MutableStateFlow(AuthUiState())
    val state: StateFlow<AuthUiState> = _state.asStateFlow()
    /**
     * Holds one mutex per model key, created on first use and never removed. Turns that resolve to
     * the same model run one after another, while other models are not blocked.
     */
    private val meetingModelLocks = HashMap<String, Mutex>()

    private suspend fun sendSpeakerMessage(currentSpeaker: ActiveSpeaker, roundMessages: List<MeetingMessage>) {
        // This is a one-time snapshot for reading inputs. Every write goes through update on the
        // current state, so concurrent additions are not overwritten.
        val snap = _state.value
        val folder = snap.meetingFolder
        val round = snap.meetingRound
        val configs = snap.meetingConfigs

        // Pre-check: is the speaker still in the meeting?
        val roleItems = configs[currentSpeaker.role].orEmpty()
        if (!roleItems.any { it.id == currentSpeaker.roleItemId }) {
            _state.update { st ->
                val sep = createMeetingSeparator(
                    "⚠ ${currentSpeaker.role}·${currentSpeaker.modelLabel} 已离场，本轮跳过发言。",
                    folder, round
                )
                st.copy(meetingMessages = st.meetingMessages + sep)
            }
            return
        }

        // Find the speaker's config item, falling back to any role's items.
        val speakerItem = configs[currentSpeaker.role]
            ?.firstOrNull { it.id == currentSpeaker.roleItemId }
            ?: configs.values.flatten().firstOrNull { it.id == currentSpeaker.roleItemId }
        // A blank or missing modelId falls back to roleItemId, so such items lock per config item
        // instead of per model.
        val modelKey = speakerItem?.modelId?.takeIf { it.isNotBlank() } ?: currentSpeaker.roleItemId
        // Per-model mutex: only this specific model is blocked while it speaks.
        val modelMutex = meetingModelLocks.getOrPut(modelKey) { Mutex() }
        modelMutex.withLock {

            // Build message slices from config context
            val apiMessages = buildMeetingApiMessages(currentSpeaker, roundMessages, configs, folder, round)

            val messagesJson = dxJson.encodeToString(
                JsonArray.serializer(),
                JsonArray(apiMessages.map { m -> buildJsonObject { put("role", m.role); put("content", m.content) } })
            )

            // Resolve actual upstream config id
            val configId: String? = speakerItem?.let { resolveMeetingConfigId(it) }
            if (configId.isNullOrBlank()) {
                _state.update { st ->
                    val sep = createMeetingSeparator(
                        "⚠ 未找到「${currentSpeaker.role}」可用模型配置，本轮跳过。",
                        folder, round
                    )
                    st.copy(meetingMessages = st.meetingMessages + sep)
                }
                // Returning from inside withLock still releases the mutex. No placeholder has been
                // added at this point.
                return
            }

            val assistantMsg = createMeetingAssistantPlaceholder(currentSpeaker, folder, round)
            _state.update { st -> st.copy(meetingMessages = st.meetingMessages + assistantMsg, meetingSending = true, meetingError = "", activeSpeaker = currentSpeaker) }

            val contentBuilder = StringBuilder()
            // Holds the most recent cid so the lambda can update it. 0 means "no pending cid", so
            // every chunk that carries an id goes out exactly once.
            val cid = Ref.LongRef()
            try {
                session.stream.sendMeetingTurn(messagesJson, configId, UUID.randomUUID().toString()) { obj ->
                    val type = obj["type"]?.jsonPrimitive?.contentOrNull
                    when (type) {
                        "c" -> {
                            val c = obj["c"]?.jsonPrimitive?.contentOrNull.orEmpty()
                            contentBuilder.append(c)
                            // This flushes only while a cid is pending. Plain "c" chunks otherwise
                            // just accumulate into contentBuilder.
                            if (cid.element != 0L) {
                                _streamBuffer.trySend(StreamChunkData(assistantMsg.id, contentBuilder.toString(), cid.element))
                                cid.element = 0L
                            }
                        }
                        "cid" -> {
                            // A missing or non-numeric cid becomes 0. That chunk is still sent
                            // with the text accumulated so far, and the cid is then cleared.
                            cid.element = obj["cid"]?.jsonPrimitive?.contentOrNull?.toLongOrNull() ?: 0L
                            _streamBuffer.trySend(StreamChunkData(assistantMsg.id, contentBuilder.toString(), cid.element))
                            cid.element = 0L
                        }
                        "done" -> {
                            // Mark this message as done
                            _state.update { st ->
                                val updated = st.meetingMessages.map {
                                    // Replaces the placeholder's content with the full accumulated
                                    // text when the stream ends.
                                    if (it.id == assistantMsg.id) it.copy(content = contentBuilder.toString(), status = "done") else it
                                }
                                st.copy(meetingMessages = updated)
                            }
                        }
                        "error" -> {
                            val e = obj["error"]?.jsonPrimitive?.contentOrNull
                            // Only the error text is recorded; the placeholder's content and
                            // status stay as they were.
                            _state.update { st -> st.copy(meetingError = e ?: "发生未知错误。") }
                        }
                    }
                }
            } catch (e: CancellationException) {
                // Keep whatever was streamed before the cancellation
                val partial = contentBuilder.toString()
                // Blank partial output leaves the placeholder with the status it was created with.
                if (partial.isNotBlank()) {
                    _state.update { st ->
                        val updated = st.meetingMessages.map {
                            if (it.id == assistantMsg.id) it.copy(content = partial, status = "done") else it
                        }
                        st.copy(meetingMessages = updated)
                    }
                }
                throw e
            }
        }
    }

    fun ensureCloudLoaded() {
        if (session.isAuthenticated() && !session.isGuest()) {
            val cur = _state.value
            // Skips the launch if the root is already loaded or a load is in progress.
            if (!cur.cloudLoaded && !cur.cloudLoadingRoot) {
                viewModelScope.launch {
                    loadCloudRoot()
                }
            }
        }
    }
}
