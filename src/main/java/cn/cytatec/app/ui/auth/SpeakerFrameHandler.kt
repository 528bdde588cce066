/*
 * Handles streamed frames for one speaker's turn in a multi-role meeting, targeting the
 * placeholder message matched by id. Deltas collect in acc and reach the UI through streamingText
 * at most once per 32 ms, timed with lastRender from the caller. Done writes the full text into
 * the placeholder and marks it done. Failed does the same when non-blank text arrived, otherwise
 * swaps the placeholder for a failure separator with folder and round. Both terminal frames clear
 * streaming state and activeSpeaker.
 */
package cn.cytatec.app.ui.auth

import android.os.SystemClock
import cn.cytatec.app.core.meeting.ActiveSpeaker
import cn.cytatec.app.core.meeting.MeetingMessage
import cn.cytatec.app.core.meeting.createMeetingSeparator
import cn.cytatec.app.core.net.StreamApi
import kotlinx.coroutines.flow.update
import kotlin.jvm.internal.Ref

/**
 * 多角色发言的流式回调：Delta 节流写入流式文本；Done 把最终内容写回占位消息；
 * Failed 保留已有内容，或换成一条失败分隔行。
 */
internal class SpeakerFrameHandler(
    private val acc: StringBuilder,
    private val lastRender: Ref.LongRef,
    private val vm: AuthViewModel,
    private val placeholder: MeetingMessage,
    private val speaker: ActiveSpeaker,
    private val folder: String,
    private val round: Int,
) : (StreamApi.Frame) -> Unit {
    override fun invoke(frame: StreamApi.Frame) {
        when (frame) {
            is StreamApi.Frame.Delta -> {
                acc.append(frame.text)
                // 节流：距上次刷新不少于 32ms 才更新 UI。
                val now = SystemClock.elapsedRealtime()
                // Example: after a render at 1000 ms, a delta at 1020 is skipped and one at 1032
                // renders; skipped text stays in acc.
                if (now - lastRender.element >= 32L) {
                    lastRender.element = now
                    val txt = acc.toString()
                    // Writes only while streaming, so a late delta cannot restore text cleared by
                    // Done or Failed.
                    vm._state.update { s ->
                        if (s.isStreaming) s.copy(streamingText = txt) else s
                    }
                }
            }
            is StreamApi.Frame.Done -> {
                val txt = acc.toString()
                // No blank check here: an empty reply leaves the placeholder with empty content
                // and status done.
                vm._state.update { s ->
                    s.copy(
                        isStreaming = false, streamingText = "",
                        meetingMessages = s.meetingMessages.map { m ->
                            if (m.id == placeholder.id) m.copy(content = txt, status = "done") else m
                        },
                        activeSpeaker = null,
                    )
                }
            }
            is StreamApi.Frame.Failed -> {
                val txt = acc.toString()
                vm._state.update { s ->
                    val newMsgs = if (txt.isNotBlank()) {
                        s.meetingMessages.map { m ->
                            if (m.id == placeholder.id) m.copy(content = txt, status = "done") else m
                        }
                    } else {
                        // 没有内容时去掉占位消息，改为一条失败分隔行
                        val separator = createMeetingSeparator(
                            text = "⚠ ${speaker.role} 发言失败：${frame.message}",
                            folder = folder, round = round,
                        )
                        // The separator goes at the end of the list, not where the placeholder
                        // was.
                        s.meetingMessages.filter { m -> m.id != placeholder.id } + separator
                    }
                    s.copy(
                        isStreaming = false, streamingText = "",
                        meetingMessages = newMsgs,
                        activeSpeaker = null,
                    )
                }
            }
        }
    }
}
