package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

import cn.cytatec.app.ui.auth.AuthUiState
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

// Assignment cascade for one meeting role: login and loading hints, the
// workgroup list, and the model list grouped by provider with expandable sections.
@Composable
private fun MeetingAssignCascade(model: AuthViewModel, state: AuthUiState, role: String) {
  val colors = DxTheme.colors
  // A role with no entry is treated as having nothing assigned.
  val chosen = state.meetingConfigs[role] ?: emptyList()
  // Guests count as signed out even when authenticated, so they get only the login hint.
  val signedIn = state.isAuthenticated && !state.isGuest
  if (!signedIn) {
    Text(
      "会议需登录账号后使用（右上角头像登录）。",
      style = TextStyle(color = colors.textDim, fontSize = DxMobile.dxMobileFont),
    )
    // Returning early hides the workgroup and model sections entirely until sign-in.
    return
  }
  if (state.loadingWorkgroups) {
    Text(
      "工组加载中…",
      style = TextStyle(color = colors.textMuted, fontSize = DxMobile.dxMobileFont),
    )
    // Workgroups and models stay hidden while workgroups load, even if models are already present.
    return
  }

  // ── 工组 section
  if (state.meetingWorkgroups.isNotEmpty()) {
    Text("工组", style = TextStyle(color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium))
    Spacer(Modifier.height(4.dp))
    for (wg in state.meetingWorkgroups) {
      WgRow(model, role, wg, chosen)
    }
  }

  // ── 模型 section — provider groups collapsed by default ────────────────
  Spacer(Modifier.height(8.dp))
  Text("模型", style = TextStyle(color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium))
  Spacer(Modifier.height(4.dp))

  // Blank or missing providers fall into "其他".
  val grouped = state.models.groupBy { it.provider?.takeIf(String::isNotBlank) ?: "其他" }
  if (state.models.isEmpty()) {
    Text(
      "没有可用模型。",
      style = TextStyle(color = colors.textDim, fontSize = DxMobile.dxMobileFont),
    )
  } else {
    // groupBy keeps the order in which each provider first appears in state.models, so sections
    // follow that list.
    for ((provider, items) in grouped) {
      // Keyed by provider so a section whose provider changes at this position starts collapsed
      // again rather than inheriting another group's state.
      val open = remember(provider) { mutableStateOf(false) }
      Column(Modifier.fillMaxWidth()) {
        Row(
          Modifier
            .fillMaxWidth()
            .clickable { open.value = !open.value }
            .padding(vertical = 5.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Text(provider, style = TextStyle(color = colors.text, fontSize = 13.sp))
          Spacer(Modifier.weight(1f))
          Text(
            if (open.value) "收起" else "展开",
            style = TextStyle(color = colors.textMuted, fontSize = DxMobile.dxMobileFont),
          )
        }
        if (open.value) {
          for (item in items) {
            val mi = modelItemFor(provider, item)
            // Assignment is matched by id alone against the role's chosen entries.
            val assigned = chosen.any { it.id == mi.id }
            ModelAssignRow(model, role, mi, assigned)
          }
        }
      }
    }
  }
}
