package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.meeting.allMeetingRoles
import cn.cytatec.app.core.meeting.maxOneRoles
import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

// Lists every meeting role as a bordered panel with its assigned members;
// tapping a role's header toggles its assignment picker.
@Composable
private fun MeetingMemberPool(model: AuthViewModel, state: AuthUiState) {
    val colors = DxTheme.colors
    // One nullable role name rather than a flag per panel, so at most one picker is open at a
    // time; null means every panel is collapsed.
    val expandedRole = remember { mutableStateOf<String?>(null) }

    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Every role gets a panel even with no assignments, because a missing config entry becomes
        // an empty list.
        allMeetingRoles.forEach { role ->
            val members = state.meetingConfigs[role].orEmpty()
            // The border turns accent-coloured while this role's picker is open, matching the
            // header toggle below.
            Column(
                Modifier
                    .fillMaxWidth()
                    .border(1.dp, if (expandedRole.value == role) colors.accent else colors.border, RoundedCornerShape(8.dp))
                    .background(colors.bgPanel, RoundedCornerShape(8.dp)),
            ) {
                // Header
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { expandedRole.value = if (expandedRole.value == role) null else role }
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        role,
                        style = TextStyle(color = colors.textStrong, fontSize = 13.sp, fontWeight = FontWeight.SemiBold),
                    )
                    // The extra label marks roles listed in maxOneRoles.
                    if (role in maxOneRoles) {
                        Spacer(Modifier.width(6.dp))
                        Text("限1", style = TextStyle(color = colors.textDim, fontSize = 10.sp))
                    }
                    // The weighted spacer pushes the assigned count to the row's end.
                    Spacer(Modifier.weight(1f))
                    // The count is hidden at zero rather than shown as 0.
                    if (members.isNotEmpty()) {
                        Text("已派 ${members.size}",
                            style = TextStyle(color = colors.accent, fontSize = DxMobile.dxMobileFont))
                    }
                }
                // Existing members display
                if (members.isNotEmpty()) {
                    // Scrolls sideways so a long member list stays on one line; each role keeps
                    // its own scroll position.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .horizontalScroll(rememberScrollState())
                            .padding(start = 10.dp, end = 10.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        members.forEach { m ->
                            MemberBadge(model, state, role, m)
                        }
                    }
                }
                // Picker
                if (expandedRole.value == role) {
                    // Rendered only for the expanded role, so tapping another header swaps pickers
                    // in one step.
                    Column(
                        Modifier
                            .fillMaxWidth()
                            .padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                    ) {
                        MeetingAssignCascade(model, state, role)
                    }
                }
            }
        }
    }
}
