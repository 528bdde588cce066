/*
 * Runs one chat turn. Guests first get a turn ticket from the session; members resolve a model
 * configuration id. The message is then streamed through session.stream.sendAgentTurn with a
 * SendFrameHandler. The text buffer and the last-flush timestamp are created for each run and
 * shared with that handler, so on cancellation the text received so far can still be saved. All UI
 * changes go through viewModel._state.update, so each edit applies to the latest state.
 */
package cn.cytatec.app.ui.auth

import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.core.conversation.ModelConfigRef
import cn.cytatec.app.core.net.dxJson
import java.net.URLEncoder
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlin.jvm.internal.Ref

/**
 * 一轮对话：访客先领取体验令牌；多工作组 / 单模型路径先解析模型配置 id，再流式发送。
 */
internal class AuthViewModelSendTurn(
    private val isGuest: Boolean,
    private val viewModel: AuthViewModel,
    private val current: AuthUiState,
    private val content: String,
    private val convId: String,
    private val topicHistory: List<Pair<String, String>>,
    private val workgroupId: String?,
    private val modelId: String,
    private val preId: String,
    private val topicMode: Boolean,
    private val viaVoice: Boolean,
    private val wasNewConversation: Boolean,
    private val topicId: String?,
) {
    /**
     * Must run inside a coroutine. A failed mint ends the turn before anything is streamed, and
     * cancellation is rethrown after cleanup.
     */
    suspend fun run() {
        val guestTicket: String?
        if (isGuest) {
            val minted = viewModel.session.mintGuestTurn(
                current.guestWorkgroup,
            )
            val mintError = minted.exceptionOrNull()
            // On a mint failure the streaming flag is cleared and the error is shown, using
            // fallback text when the exception has no message.
            if (mintError != null) {
                viewModel._state.update {
                    it.copy(
                        isStreaming = false,
                        error = mintError.message
                            ?: "暂时无法开始体验，请稍后重试",
                    )
                }
                return
            }
            guestTicket = minted.getOrNull()
        } else {
            guestTicket = null
        }
        if (isGuest) {
            // Read after mintGuestTurn returns, so the UI shows the session's quota as it stands
            // after minting.
            viewModel._state.update { it.copy(guestQuota = viewModel.session.guestQuota) }
        }

        val buffer = StringBuilder()
        // A mutable holder, starting at 0, that lets the handler keep the last flush time across
        // frames.
        val lastFlushRef = Ref.LongRef()
        val onFrame = SendFrameHandler(
            buffer, viewModel, preId, isGuest, modelId, topicMode, content, viaVoice,
            wasNewConversation, lastFlushRef, topicId,
        )
        try {
            if (isGuest) {
                // The guest path sends an empty config id, the guest workgroup's wire value and
                // the minted ticket.
                viewModel.session.stream.sendAgentTurn(
                    content, "", convId,
                    current.guestWorkgroup.wire, 0, guestTicket,
                    onFrame, topicHistory,
                )
            } else if (workgroupId != null) {
                val workgroup = current.meetingWorkgroups.firstOrNull { it.id == workgroupId }
                // Falls back to the raw workgroupId when the workgroup is not in
                // meetingWorkgroups.
                val wgSlug = workgroup?.type ?: workgroupId
                // Any lookup failure gives null: a non-OK response, a parse error or a blank id.
                // It then falls back to freeCfgId(), and if that is also null an empty string is
                // sent.
                val configId = workgroup?.agentModelId?.let { agentId ->
                    runCatching {
                        val client = viewModel.session.api
                        val resp = client.request("GET", AppConfig.v1Api + "/user/model-config/" + URLEncoder.encode(agentId, "UTF-8"))
                        client.requireOk(resp)
                        val root = dxJson.parseToJsonElement(resp.body).jsonObject
                        // Accepts both a wrapped and a bare payload, so {"data":{"id":"x"}} and
                        // {"id":"x"} both yield "x".
                        val dataObj = (root["data"] as? JsonObject) ?: root
                        dxJson.decodeFromJsonElement(
                            ModelConfigRef.serializer(), dataObj,
                        ).id.takeIf { it.isNotBlank() }
                    }.getOrNull()
                } ?: viewModel.freeCfgId()
                viewModel.session.stream.sendAgentTurn(
                    content, configId ?: "", convId,
                    wgSlug, 0, null, onFrame, topicHistory,
                )
            } else {
                // 单模型路径：以 cm- 开头的已是配置 id，不再查询；否则按名查询配置 id，查不到仍发原值。
                val picked = current.models.firstOrNull { it.model_id == modelId }
                // Uses the matching model's id when it is non-blank, otherwise the modelId itself.
                val base = picked?.id?.takeIf { it.isNotBlank() } ?: modelId
                val configId = base.takeIf { it.startsWith("cm-") } ?: runCatching {
                    val client = viewModel.session.api
                    // The name is URL-encoded, so spaces or slashes stay within one path segment.
                    val resp = client.request("GET", AppConfig.v1Api + "/user/model-config/" + URLEncoder.encode(base, "UTF-8"))
                    client.requireOk(resp)
                    val root = dxJson.parseToJsonElement(resp.body).jsonObject
                    val dataObj = (root["data"] as? JsonObject) ?: root
                    dxJson.decodeFromJsonElement(
                        ModelConfigRef.serializer(), dataObj,
                    ).id.takeIf { it.isNotBlank() }
                }.getOrNull() ?: base
                viewModel.session.stream.sendAgentTurn(
                    content, configId, convId,
                    null, 0, null, onFrame, topicHistory,
                )
            }
        } catch (ce: CancellationException) {
            // 取消时把已流出的正文固化为一条助手消息，并收起流式状态。
            val partial = buffer.toString()
            viewModel._state.update {
                it.copy(
                    isStreaming = false,
                    streamingText = "",
                    messages = if (partial.isNotBlank()) {
                        // The topicId is attached so the partial reply stays under the current
                        // topic; whitespace-only text is dropped.
                        it.messages + ConversationMessage(role = "assistant", content = partial, topicId = topicId)
                    } else {
                        it.messages
                    },
                )
            }
            // Rethrown so that cancellation still reaches the caller after the state is cleaned
            // up.
            throw ce
        }
    }
}
