package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import cn.cytatec.app.core.meeting.ActiveSpeaker
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.makeSpeakerLabel
import cn.cytatec.app.core.meeting.meetingItemAbbr
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

@Composable
private fun MemberBadge(model: AuthViewModel, state: AuthUiState, role: String, item: MeetingRoleItem) {
    val colors = DxTheme.colors
    val speaker = speakerFor(role, item)
    // Matches queued speakers by slot id only, so the same item queued under another role leaves
    // this badge inactive.
    val active = state.speakerQueue.any { it.slotId == speaker.slotId }
    Box(
        modifier = Modifier
            .height(26.dp)
            .background(if (active) colors.accent else colors.bgHover, RoundedCornerShape(13.dp))
            .border(1.dp, if (active) colors.accent else colors.border, RoundedCornerShape(13.dp))
            .clickable { model.toggleSpeakerInQueue(speaker) }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) { Text(((if (active) "✓ " else "") + meetingItemAbbr(item)), style = TextStyle(color = if (active) Color.White else colors.text, fontSize = DxMobile.dxMobileFont)) }
}

// The slot id "role::itemId" identifies the speaker in the queue.
private fun speakerFor(role: String, item: MeetingRoleItem): ActiveSpeaker {
    // Falls back to the item abbreviation when the label's second part is blank, so a queued
    // speaker never has an empty label.
    val label = makeSpeakerLabel(role, item).second.ifBlank { meetingItemAbbr(item) }
    // A blank wgId becomes null.
    return ActiveSpeaker(role, item.id, item.modelId, label, item.wgId.ifBlank { null }, item.tier, slotId = role + "::" + item.id)
}
