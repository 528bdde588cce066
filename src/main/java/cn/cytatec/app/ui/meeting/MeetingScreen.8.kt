package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.MeetingWgOption
import cn.cytatec.app.core.meeting.pickTierNames
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

private fun cascadeOpen(expanded: MutableState<Boolean>): Boolean = expanded.value

private fun setCascadeOpen(expanded: MutableState<Boolean>, value: Boolean) {
    expanded.value = value
}

/**
 * Renders one option for a role. Tapping the header row expands or collapses the option if it has
 * tiers. Otherwise the tap toggles the option itself for the role.
 */
@Composable
private fun WgRow(model: AuthViewModel, role: String, wg: MeetingWgOption, picked: List<MeetingRoleItem>) {
    val c = DxTheme.colors
    // Keyed by wg.id, so a row showing a different option starts collapsed again.
    val expanded = remember(wg.id) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { if (wg.hasTiers) expanded.value = !(expanded.value) else model.toggleMeetingRoleItem(role, wgItem(wg, null)) }
                .padding(horizontal = 0.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(wg.name, style = TextStyle(color = c.text, fontSize = 13.sp))
            Spacer(Modifier.weight(1f))
            if (wg.hasTiers) {
                Text(if (expanded.value) "收起" else "档位", style = TextStyle(color = c.textMuted, fontSize = DxMobile.dxMobileFont))
            } else {
                AssignDot(picked.any { it.id == wg.id })
            }
        }
        // Also checks hasTiers, so a leftover expanded flag shows nothing if the option no longer
        // has tiers.
        if (expanded.value && wg.hasTiers) {
            for (t in wg.tiers) {
                val tier = t.toInt()
                // Tiers without a name in pickTierNames are shown as "T" plus the number, e.g.
                // "T3".
                val tlabel = pickTierNames(wg.name)[tier] ?: "T$tier"
                // The same item is used for the toggle and the picked dot, so both always refer to
                // one id.
                val item = wgItem(wg, tier)
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clickable { model.toggleMeetingRoleItem(role, item) }
                        .padding(start = 16.dp, end = 0.dp, top = 3.dp, bottom = 3.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(tlabel, style = TextStyle(color = c.textDim, fontSize = DxMobile.dxMobileFont))
                    Spacer(Modifier.weight(1f))
                    AssignDot(picked.any { it.id == item.id })
                }
            }
        }
    }
}
