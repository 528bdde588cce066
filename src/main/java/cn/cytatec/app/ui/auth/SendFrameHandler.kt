/*
 * Handles the streamed frames of one chat reply, building the text in the caller's acc buffer
 * across frames. Each Delta appends and asks the view model for a throttled render. Done and
 * Failed force a final render, end streaming and append any non-blank text as an assistant message
 * tagged with topicId. Done also saves the round; for voice input both terminal frames speak the
 * text and close TTS, and both reload the conversation list when the conversation is new.
 */
package cn.cytatec.app.ui.auth

import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.core.net.StreamApi
import cn.cytatec.app.core.voice.cleanForSpeech
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * 会话式聊天的流式回调：Delta 节流渲染，Done 提交本轮回复，Failed 记录错误。
 * 渲染转调 [AuthViewModel] 的实例方法。
 */
internal class SendFrameHandler(
    private val acc: StringBuilder,
    private val vm: AuthViewModel,
    private val preId: String,
    private val isGuest: Boolean,
    private val model: String?,
    private val topicMode: Boolean,
    private val content: String,
    private val viaVoice: Boolean,
    private val isNewConv: Boolean,
    private val lastRenderAt: Ref.LongRef,
    private val topicId: String?,
) : (StreamApi.Frame) -> Unit {
    override fun invoke(frame: StreamApi.Frame) {
        when (frame) {
            is StreamApi.Frame.Delta -> {
                // The whole buffer, not just this delta, is passed on for rendering.
                acc.append(frame.text)
                vm.renderStream(lastRenderAt, acc, viaVoice, forceFlush = false)
            }
            is StreamApi.Frame.Done -> {
                // Flushes with forceFlush = true before streamingText is cleared below.
                vm.renderStream(lastRenderAt, acc, viaVoice, forceFlush = true)
                val txt = acc.toString()
                // 流结束：本轮 assistant 文本并入 messages；openConversationId 依次取服务端返回、当前值、preId
                vm._state.update {
                    it.copy(
                        openConversationId = frame.conversationId ?: it.openConversationId ?: preId,
                        messages = if (txt.isNotBlank())
                            it.messages + ConversationMessage("assistant", txt, topicId = topicId)
                        else it.messages,
                        isStreaming = false,
                        streamingText = "",
                    )
                }
                // 只在内容非空时保存本轮
                if (txt.isNotBlank()) {
                    // Saved under the server's conversation id, else preId; guests send no model,
                    // and topicMode picks "topic" over "chat".
                    vm.saveRound(frame.conversationId ?: preId, if (isGuest) null else model,
                        if (topicMode) "topic" else "chat", content, txt)
                }
                // Voice replies are fed to TTS once as the full cleaned text, then TTS is closed.
                if (viaVoice) {
                    vm.tts.feed(cleanForSpeech(txt, false))
                    vm.tts.close()
                }
                // A new conversation reloads the list so it includes the new entry.
                if (isNewConv) vm.loadConversations()
            }
            is StreamApi.Frame.Failed -> {
                vm.renderStream(lastRenderAt, acc, viaVoice, forceFlush = true)
                // Text received before the failure is kept rather than discarded.
                val partial = acc.toString()
                // 错误：结束流式状态并记录错误；已有的半截文本也并入 messages
                vm._state.update {
                    it.copy(
                        isStreaming = false, streamingText = "", error = frame.message,
                        messages = if (partial.isNotBlank())
                            it.messages + ConversationMessage("assistant", partial, topicId = topicId)
                        else it.messages,
                    )
                }
                // TTS is closed on failure too, after speaking whatever part arrived.
                if (viaVoice) {
                    vm.tts.feed(cleanForSpeech(partial, false))
                    vm.tts.close()
                }
                // Same reload as for Done, since the new conversation may already exist.
                if (isNewConv) vm.loadConversations()
            }
        }
    }
}
