/*
 * Helpers shared by UI tests. tap idles, clicks the node showing some text and idles again. signIn
 * and sendRound drive AuthViewModel directly and poll its state with waitUntil.
 */
package cn.cytatec.app.ui

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import cn.cytatec.app.ui.auth.AuthViewModel
import cn.cytatec.app.waitUntil

/** 点屏上这段文字（在滚动区里先滚到它）。 */
fun AndroidComposeTestRule<*, *>.tap(text: String, scroll: Boolean = true) {
    waitForIdle()
    // Pass scroll = false for text outside a scrollable container, where performScrollTo would
    // fail.
    onNodeWithText(text).apply { if (scroll) performScrollTo() }.performClick()
    waitForIdle()
}

/** 从 app 的启动起：等访客开通，再经 AuthViewModel 注册并登录一个账号。 */
fun signIn(vm: AuthViewModel, email: String, name: String) {
    waitUntil { vm.state.value.run { isGuest && models.isNotEmpty() } }
    vm.register(email, "pw-123456", name)
    // Login starts only once register has finished, since busy covers the running request.
    waitUntil { !vm.state.value.busy }
    vm.login(email, "pw-123456")
    waitUntil { vm.state.value.run { isAuthenticated && !isGuest && models.isNotEmpty() } }
}

/** 发一条消息，等这一轮存进会话（列表里它的 message_count 为 2）。 */
fun sendRound(vm: AuthViewModel, text: String) {
    vm.send(text)
    waitUntil(20_000) {
        val s = vm.state.value
        val saved = !s.isStreaming && s.conversations.any { it.message_count == 2 }
        // A reload is asked for only when nothing streams or loads, so reloads do not pile up. The
        // loop ends as soon as a conversation with two messages is listed.
        if (!saved && !s.isStreaming && !s.loadingConversations) vm.loadConversations()
        saved
    }
}
