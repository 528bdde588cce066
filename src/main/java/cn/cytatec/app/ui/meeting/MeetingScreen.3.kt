package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.meeting.MeetingMessage
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.conversation.DxAtlasAvatar
import cn.cytatec.app.ui.conversation.DxUserAvatar
import cn.cytatec.app.ui.conversation.MarkdownBlocks
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

/** One message row: a user bubble, an assistant reply or a centred separator. */
@Composable
private fun MeetingMessageRow(
    message: MeetingMessage,
    state: AuthUiState,
) {
    val colors = DxTheme.colors
    // Order matters: the separator check comes first, so a row flagged as a separator renders
    // centred even when its role is "user".
    when {
        // Separator / system marker.
        message.isSeparator || message.role == "system" -> {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = message.content,
                    style = TextStyle(
                        color = colors.textMuted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    ),
                )
            }
        }
        // Every role other than "user" and "system" falls through to the assistant branch.
        message.role == "user" -> {
            // User row — a small gray bubble with a border, user avatar on the left.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                message.speaker?.let {
                    // A user speaker shows a fixed label; any other speaker type falls back to
                    // role·modelLabel.
                    SpeakerTag(if (it.speakerType == "user") "用户" else "${it.role}·${it.modelLabel}")
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The avatar comes from the auth state, not the message, so every user row
                    // shows the same avatar.
                    DxUserAvatar(state.avatar)
                    // With fill = false the bubble shrinks to fit short text but can never grow
                    // past the width left beside the avatar.
                    Box(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .background(colors.bgHover, RoundedCornerShape(8.dp))
                            .border(1.dp, colors.border, RoundedCornerShape(8.dp))
                            .padding(horizontal = 12.dp, vertical = 8.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            text = message.content,
                            color = colors.text,
                            style = TextStyle(
                                fontSize = DxMobile.dxMobileFont,
                                lineHeight = 21.sp,
                            ),
                        )
                    }
                }
            }
        }
        else -> {
            // Assistant reply — Markdown; while streaming, the live streaming text is shown.
            val streamingText = if (message.status == "streaming") state.streamingText else message.content
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Assistant rows never check speakerType and always show role·modelLabel.
                message.speaker?.let { SpeakerTag("${it.role}·${it.modelLabel}") }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    DxAtlasAvatar()
                    // Unlike the user bubble, this column always takes the full remaining width,
                    // so Markdown wraps against the row edge.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        // A blank text shows the placeholder, which covers a streaming reply
                        // before its first text arrives and a finished reply with empty content.
                        if (streamingText.isBlank()) {
                            Text(
                                text = "思考中…",
                                style = TextStyle(color = colors.textMuted, fontSize = DxMobile.dxMobileFont),
                            )
                        } else {
                            MarkdownBlocks(text = streamingText, color = colors.textStrong, modifier = Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }
    }
}
