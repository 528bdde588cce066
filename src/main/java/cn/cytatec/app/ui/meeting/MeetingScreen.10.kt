package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

@Composable
private fun MeetingQueueSection(model: AuthViewModel, state: AuthUiState) {
  val c = DxTheme.colors
  Column(
    modifier = Modifier.fillMaxWidth().border(1.dp, c.border, RoundedCornerShape(8.dp))
      .background(c.bgPanel, RoundedCornerShape(8.dp)).padding(10.dp),
    verticalArrangement = Arrangement.spacedBy(8.dp),
  ) {
    if (state.speakerQueue.isNotEmpty()) {
      Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        state.speakerQueue.forEachIndexed { index, speaker ->
          Row(verticalAlignment = Alignment.CenterVertically) {
            // Positions are 1-based and follow list order, e.g. the third queued speaker shows
            // "3.".
            Text("${index + 1}.", style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont))
            Spacer(Modifier.width(6.dp))
            // weight(1f) takes the spare width, pushing the marker and remove button to the row's
            // end.
            Text(
              text = "${speaker.role}·${speaker.modelLabel}",
              modifier = Modifier.weight(1f),
              style = TextStyle(color = c.text, fontSize = DxMobile.dxMobileFont),
            )
            // The speaking marker needs both a matching slotId and a running meeting, so an
            // activeSpeaker left set after stopping shows nothing.
            if (state.activeSpeaker?.slotId == speaker.slotId && state.meetingRunning) {
              Text("发言中", style = TextStyle(color = c.accent, fontSize = 11.sp))
              Spacer(Modifier.width(8.dp))
            }
            // The 22dp box is the tap target around the 12dp icon; a null slotId is passed on as
            // "" rather than skipping the call.
            Box(
              modifier = Modifier.size(22.dp).clickable { model.removeSpeakerFromQueue(speaker.slotId ?: "") },
              contentAlignment = Alignment.Center,
            ) {
              DxIcon(
                "M6 6L18 18M18 6L6 18",
                size = 12.dp,
                tint = c.textMuted,
                strokeWidth = 1.8,
              )
            }
          }
        }
      }
    } else {
      Text(
        text = "在成员池点选发言人，组成发言队列（按点选顺序依次发言）。",
        style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont),
      )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
      Text("轮次", style = TextStyle(color = c.textMuted, fontSize = DxMobile.dxMobileFont))
      Spacer(Modifier.width(8.dp))
      // Rounds are fixed at 1 to 5; a meetingRounds value outside that range leaves no button
      // highlighted.
      for (round in 1..5) {
        val selected = state.meetingRounds == round
        Box(
          modifier = Modifier.size(26.dp)
            .background(if (selected) c.accent else c.bgHover, RoundedCornerShape(4.dp))
            .border(1.dp, if (selected) c.accent else c.border, RoundedCornerShape(4.dp))
            .clickable { model.setMeetingRounds(round) },
          contentAlignment = Alignment.Center,
        ) {
          Text(
            text = round.toString(),
            style = TextStyle(color = if (selected) Color.White else c.textMuted, fontSize = DxMobile.dxMobileFont),
          )
        }
        // The spacer also follows the fifth button, leaving 4dp of trailing space.
        Spacer(Modifier.width(4.dp))
      }
    }
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      verticalAlignment = Alignment.Top,
    ) {
      // Three states: inactive shows only the start button; active and running shows only stop;
      // active but idle shows a hint and no button.
      if (state.meetingActive) {
        if (state.meetingRunning) {
          ActionButton("停止发言", false, { model.stopMeetingQueue() }, Modifier.weight(1f))
        } else {
          Text(
            text = "已开会：在下方输入框发言，队列将依次自动发言。",
            modifier = Modifier.weight(1f),
            style = TextStyle(color = c.accent, fontSize = 12.sp),
          )
        }
      } else {
        ActionButton("开始开会", true, { model.startMeeting() }, Modifier.weight(1f))
      }
    }
  }
}
