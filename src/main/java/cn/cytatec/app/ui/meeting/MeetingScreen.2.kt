package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxIcon
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

// Header bar of the meeting screen: the title, the status line,
// and the controls to end the meeting or close the panel.
@Composable
private fun MeetingHeader(model: AuthViewModel, state: AuthUiState) {
    val colors = DxTheme.colors
    Row(
        Modifier
            .fillMaxWidth()
            .height(DxMobile.titlebarHeight)
            .background(colors.bgPanel)
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "多AI协作会议",
            style = androidx.compose.ui.text.TextStyle(
                color = colors.textStrong,
                fontSize = 15.sp,
                fontWeight = FontWeight.SemiBold,
            ),
        )
        Spacer(Modifier.width(8.dp))
        // Inactive always shows "未开始" with no round. Active shows the round number, plus "发言中"
        // while meetingRunning and "进行中" otherwise.
        val status = if (state.meetingActive) {
            if (state.meetingRunning) "第 ${state.meetingRound} 轮 · 发言中"
            else "第 ${state.meetingRound} 轮 · 进行中"
        } else "未开始"
        Text(
            status,
            style = androidx.compose.ui.text.TextStyle(
                color = if (state.meetingActive) colors.accent else colors.textDim,
                fontSize = DxMobile.dxMobileFont,
            ),
        )
        // The weighted spacer takes the leftover width, so the end button and the close icon sit
        // at the right edge even though the row is Start-arranged.
        Spacer(Modifier.weight(1f))
        if (state.meetingActive) {
            // Border and clickable come before padding, so both the outline and the touch area
            // take in the horizontal padding.
            Box(
                Modifier
                    .height(26.dp)
                    .border(1.dp, colors.danger, RoundedCornerShape(4.dp))
                    .clickable { model.endMeeting() }
                    .padding(horizontal = 10.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    "结束会议",
                    style = androidx.compose.ui.text.TextStyle(
                        color = colors.danger,
                        fontSize = DxMobile.dxMobileFont,
                    ),
                )
            }
        }
        // Closing only calls setMeetingOpen(false), not endMeeting. Ending is left to the separate
        // bordered button.
        Box(
            Modifier
                .size(28.dp)
                .clickable { model.setMeetingOpen(false) },
            contentAlignment = Alignment.Center,
        ) {
            // The path draws two crossing diagonals, an X.
            DxIcon("M6 6L18 18M18 6L6 18", size = 15.dp, tint = colors.textMuted, stroke = 1.8)
        }
    }
}
