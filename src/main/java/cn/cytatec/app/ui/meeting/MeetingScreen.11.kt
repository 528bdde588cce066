package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.core.conversation.ModelItem
import cn.cytatec.app.core.meeting.MeetingRoleItem
import cn.cytatec.app.core.meeting.MeetingWgOption
import cn.cytatec.app.core.meeting.pickTierNames
import cn.cytatec.app.ui.theme.DxTheme

@Composable
private fun ActionButton(label: String, primary: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    val colors = DxTheme.colors
    // A primary button uses the accent colour for both fill and border, with white text.
    Box(
        modifier = modifier
            .height(34.dp)
            .background(if (primary) colors.accent else colors.bgHover, RoundedCornerShape(6.dp))
            .border(1.dp, if (primary) colors.accent else colors.border, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = TextStyle(color = if (primary) Color.White else colors.text, fontSize = 13.sp, fontWeight = FontWeight.Medium),
        )
    }
}

private fun wgItem(wg: MeetingWgOption, tier: Int?): MeetingRoleItem {
    // A tier with no entry in pickTierNames shows as "T" plus its number, so tier 2 shows as "T2".
    val tierName = tier?.let { pickTierNames(wg.name)[it] ?: "T$it" }
    // A tiered item gets the id "<wg.id>-<tier>", so each tier of one option keeps its own id.
    return MeetingRoleItem(
        if (tier == null) wg.id else "${wg.id}-$tier",
        if (tier == null) wg.name else "${wg.name} • $tierName",
        wg.id,
        tier,
        "",
        "",
    )
}

private fun modelItemFor(provider: String, m: ModelItem): MeetingRoleItem {
    // A blank name falls back to the label.
    var title = m.name?.takeIf { it.isNotBlank() } ?: m.label
    // Drop a leading provider name so it is not shown twice.
    val prefix = provider.lowercase() + " "
    // The match ignores case, and the cut is provider length plus one for the space. For example,
    // provider "Foo" and title "foo Chat" give "Chat", shown as "Foo • Chat".
    if (title.lowercase().startsWith(prefix)) title = title.substring(provider.length + 1)
    return MeetingRoleItem(
        m.id,
        "",
        "",
        null,
        m.id,
        "$provider • $title",
    )
}

private fun updateMemberPoolState(state: MutableState<String>, s: String) {
    state.value = s
}
