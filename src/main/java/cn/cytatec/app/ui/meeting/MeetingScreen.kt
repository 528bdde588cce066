package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

@Composable
fun DxMeetingPanel(
    model: AuthViewModel,
    state: AuthUiState,
) {
    val c = DxTheme.colors
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(c.bgChat),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        MeetingHeader(model, state)
        // weight(1f) gives this column only the height left under the header. That bounded height
        // lets verticalScroll work and keeps the header pinned while the body scrolls.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // A non-null meetingError is shown first, above every section.
            state.meetingError?.let {
                Text(
                    it,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(c.dangerBg, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 8.dp),
                    style = TextStyle(color = c.dangerText, fontSize = DxMobile.dxMobileFont),
                )
            }
            // With no messages, the transcript and its title are left out entirely. The member
            // pool and the queue always render.
            if (state.meetingMessages.isNotEmpty()) {
                SectionTitle("会议实录")
                // Every message is composed at once, in list order, inside the scroll column.
                for (message in state.meetingMessages) {
                    MeetingMessageRow(message, state)
                }
            }
            SectionTitle("成员池 · 给角色派工组/档位/模型")
            MeetingMemberPool(model, state)

            SectionTitle("发言队列")
            MeetingQueueSection(model, state)
            // The gap below the queue is 8dp from spacedBy, plus this 4dp, plus 8dp of bottom
            // padding, so 20dp in all.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * The title uses a fixed 12sp size, not DxMobile.dxMobileFont.
 */
@Composable
private fun SectionTitle(text: String) {
    val c = DxTheme.colors
    Text(
        text,
        style = TextStyle(
            color = c.textMuted,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
            letterSpacing = 0.3.sp,
        ),
    )
}
