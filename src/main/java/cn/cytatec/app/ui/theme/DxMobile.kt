/*
 * Fixed mobile layout dimensions and a base text size, kept as read-only singleton values with no
 * mutable state or call order.
 */
package cn.cytatec.app.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

object DxMobile {
    val titlebarHeight: Dp = 44.dp          // 移动端顶部标题栏高度
    // 移动端导航/弹层尺寸
    val dxNavRow: Dp = 32.dp                // 导航行高
    val dxMobileSheetInset: Dp = 8.dp       // dxMobileSheet 左右内边距
    val dxMobileSheetTop: Dp = 44.dp        // dxMobileSheet 距顶
    // 顶部安全区
    val dxSafeTop: Dp = 0.dp
    val dxDockPopBottom: Dp = 127.dp        // dock 弹层距底
    val dxMobileFont: TextUnit = 14.sp      // 移动端基础字号
}
