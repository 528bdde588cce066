/*
 * Holds a composable lambda that draws the label text "下一步" in bold white at 15sp.
 */
package cn.cytatec.app.ui.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

internal object RegisterFormLabels {
  /**
   * As a val on an object, this single lambda instance is shared by every reader.
   */
  internal val nextStep: @Composable () -> Unit = {
    Text(
      text = "下一步",
      color = Color.White,
      fontSize = 15.sp,
      fontWeight = FontWeight.Bold,
    )
  }
}
