package cn.cytatec.app.ui.conversation

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.config.AppConfig
import cn.cytatec.app.core.conversation.ConversationMessage
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 话题模式下同一 topicId 的消息；title 取组内首个 topicTitle。 */
internal data class TopicGroup(
    val id: String,
    val title: String?,
    val messages: List<ConversationMessage>,
)

/** 发送时写入正文的图片标签：<img src="..." alt="...">。 */
private val IMG_TAG_RE = Regex("<img src=\"([^\"]*)\" alt=\"([^\"]*)\">")

/** 一条消息：用户气泡在右（带头像），助手回答在左按 Markdown 显示；图片标签显示为图片。 */
@Composable
internal fun MessageBubble(message: ConversationMessage, avatar: String) {
    val dx = DxTheme.colors
    val isUser = message.role == "user"
    val images = remember(message.content) { IMG_TAG_RE.findAll(message.content).map { it.groupValues[1] to it.groupValues[2] }.toList() }
    val text = remember(message.content) { message.content.replace(IMG_TAG_RE, "").trim() }
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp, if (isUser) Alignment.End else Alignment.Start),
        verticalAlignment = Alignment.Top,
    ) {
        if (!isUser) DxAtlasAvatar()
        Column(
            modifier = if (isUser) {
                Modifier
                    .weight(1f, fill = false)
                    .background(dx.bgHover, RoundedCornerShape(8.dp))
                    .border(1.dp, dx.border, RoundedCornerShape(8.dp))
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            } else Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            if (text.isNotEmpty()) MarkdownBlocks(text = text, baseColor = if (isUser) dx.text else dx.textStrong)
            images.forEach { (src, alt) -> MessageImage(src, alt) }
        }
        if (isUser) DxUserAvatar(avatar)
    }
}

@Composable
private fun MessageImage(src: String, alt: String) {
    val dx = DxTheme.colors
    // 上传接口可能返回相对地址，按 baseUrl 补成绝对地址。
    val abs = if (src.startsWith("http://") || src.startsWith("https://")) src else AppConfig.baseUrl + "/" + src.trimStart('/')
    val result by produceState<Pair<Boolean, ImageBitmap?>?>(null, abs) {
        value = withContext(Dispatchers.IO) { loadRemoteImage(abs) }
    }
    val bmp = result?.second
    if (bmp != null) {
        Image(bitmap = bmp, contentDescription = alt, modifier = Modifier.widthIn(max = 220.dp).clip(RoundedCornerShape(6.dp)))
    } else {
        val hint = when {
            result == null -> "图片加载中…"
            result?.first == false -> "图片加载失败：$alt"
            else -> "无法显示图片：$alt"
        }
        Text(hint, style = TextStyle(color = dx.textMuted, fontSize = 12.sp))
    }
}

/** 正在流式输出的回答；还没有文字时显示「思考中…」。 */
@Composable
internal fun StreamingBubble(text: String) {
    val dx = DxTheme.colors
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        DxAtlasAvatar()
        if (text.isBlank()) {
            Text("思考中…", style = TextStyle(color = dx.textMuted, fontSize = DxMobile.dxMobileFont))
        } else {
            MarkdownBlocks(text = text, baseColor = dx.textStrong, modifier = Modifier.weight(1f))
        }
    }
}

/** 话题卡：标题 + 组内消息；当前话题描强调色边框。 */
@Composable
internal fun TopicCard(topic: TopicGroup, isCurrent: Boolean, avatar: String) {
    val dx = DxTheme.colors
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp)
            .border(1.dp, if (isCurrent) dx.accent else dx.border, RoundedCornerShape(8.dp))
            .padding(vertical = 6.dp),
    ) {
        Text(
            topic.title?.takeIf { it.isNotBlank() } ?: "话题",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = TextStyle(color = if (isCurrent) dx.accent else dx.textStrong, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
        )
        topic.messages.forEach { MessageBubble(message = it, avatar = avatar) }
    }
}
