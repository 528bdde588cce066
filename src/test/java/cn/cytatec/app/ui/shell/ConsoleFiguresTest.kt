/*
 * Checks two console helpers on the JVM alone: the text fmtCredits gives for null, whole,
 * fractional and negative values, and that ReleaseDateDescending ranks newer release dates first.
 */
package cn.cytatec.app.ui.shell

import cn.cytatec.app.core.conversation.SystemUpdate
import cn.cytatec.app.ui.auth.ReleaseDateDescending
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test

class ConsoleFiguresTest {
    /** 控制台的数字：积分格式与「最新版本」的排序。 */
    @Test
    fun consoleFigures() {
        // fmtCredits 按默认区域格式化小数点；设备上多为 en/zh，这里固定下来。
        Locale.setDefault(Locale.US)
        assertEquals(listOf("—", "12", "12.50", "3.25", "-3.25"),
            listOf(fmtCredits(null), fmtCredits(12.0), fmtCredits(12.5), fmtCredits(-3.25, abs = true), fmtCredits(-3.25)))
        // Dates in input order are null, January, March and empty, so c then b must come out ahead
        // of the null and empty entries.
        val ups = listOf(SystemUpdate("a", release_date = null), SystemUpdate("b", release_date = "2025-01-09"),
            SystemUpdate("c", release_date = "2025-03-01"), SystemUpdate("d", release_date = ""))
        assertEquals(listOf("c", "b"), ups.sortedWith(ReleaseDateDescending()).take(2).map { it.version })
    }
}
