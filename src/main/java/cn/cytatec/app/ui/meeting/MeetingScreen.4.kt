package cn.cytatec.app.ui.meeting

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.cytatec.app.ui.theme.DxTheme

// Shows a speaker's name in a tinted, rounded tag and draws nothing when the name is blank.
@Composable private fun SpeakerTag(text: String) {
    // Whitespace-only names count as blank too, so no empty tag and no 4dp gap are left behind.
    if (text.isBlank()) return
    val colors = DxTheme.colors
    // The bottom gap sits on this outer box so it stays outside the tint.
    Box(modifier = Modifier.padding(bottom = 4.dp)) {
        // Background comes before padding so the tint also fills the inner padding.
        Box(
            modifier = Modifier
                .background(colors.bgHover, RoundedCornerShape(9.dp))
                .padding(horizontal = 8.dp, vertical = 1.dp),
        ) {
            Text(
                text = text,
                style = TextStyle(color = colors.textMuted, fontSize = 11.sp, fontWeight = FontWeight.Medium),
            )
        }
    }
}
