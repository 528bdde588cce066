package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.ui.theme.DxMobile
import cn.cytatec.app.ui.theme.DxTheme

private fun wgRowFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setWgRowFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * 某角色下一个可分配项的行；点即切换该项对该角色的分配。
 */
@Composable
private fun ModelAssignRow(
    model: AuthViewModel,
    role: String,
    item: MeetingRoleItem,
    checked: Boolean,
) {
    val colors = DxTheme.colors
    // clickable comes before padding, so the padded edges also take taps. The row keeps no state
    // of its own: the mark changes only when the caller passes a new checked value.
    Row(
        modifier = Modifier.fillMaxWidth()
            .clickable { model.toggleMeetingRoleItem(role, item) }
            .padding(start = 8.dp, top = 4.dp, bottom = 4.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            item.modelLabel,
            style = TextStyle(color = colors.textDim, fontSize = DxMobile.dxMobileFont),
        )
        // The weighted spacer takes the leftover width and keeps the dot at the trailing edge
        // whatever the label length.
        Spacer(Modifier.weight(1f))
        AssignDot(checked = checked)
    }
}

/**
 * A 22dp box. When checked, fill and border share the accent colour so it reads as solid;
 * otherwise the border outlines a hover-coloured fill.
 */
@Composable
private fun AssignDot(checked: Boolean) {
    val colors = DxTheme.colors
    Box(
        modifier = Modifier
            .size(22.dp)
            .background(
                if (checked) colors.accent else colors.bgHover,
                RoundedCornerShape(4.dp)
            )
            .border(
                1.dp,
                if (checked) colors.accent else colors.border,
                RoundedCornerShape(4.dp)
            ),
        contentAlignment = Alignment.Center,
    ) {
        // "+" marks an unassigned item and "✓" an assigned one.
        Text(
            if (checked) "✓" else "+",
            style = TextStyle(color = if (checked) Color.White else colors.textMuted, fontSize = 13.sp),
        )
    }
}
