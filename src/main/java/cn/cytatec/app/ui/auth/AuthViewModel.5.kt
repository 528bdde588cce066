package cn.cytatec.app.ui.auth

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.cytatec.app.core.auth.AuthOutcome
import cn.cytatec.app.core.auth.AuthSession
import cn.cytatec.app.core.auth.GuestWorkgroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// The auth actions of the AuthViewModel class: they update the screen state and run
// sign-in, registration, invite code checks and code sending in coroutines.
// Members used here but declared in other parts of the class:
//   private fun snapshot(): AuthUiState
//   private suspend fun refreshUserProfile()
//   fun registerPhone(phone: String, code: String, username: String, password: String, inviteCode: String, avatar: String, onDone: (Boolean) -> Unit)
//   fun loadConversations()
//   fun loadModels()
class AuthViewModel(
    application: Application,
    private val session: AuthSession,
) : AndroidViewModel(application) {

    private val _state = MutableStateFlow(AuthUiState())
    private val state: StateFlow<AuthUiState> = _state

    fun setGuestWorkgroup(wg: GuestWorkgroup) {
        _state.update { it.copy(guestWorkgroup = wg) }
    }

    fun login(account: String, password: String) {
        // Blank input is rejected here without launching a coroutine or contacting the session.
        // The other actions in this class do no such check.
        if (account.isBlank() || password.isBlank()) {
            _state.value = _state.value.copy(error = "请输入用户名和密码")
            return
        }
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            // Only the account is trimmed. Spaces in the password are passed through unchanged.
            when (val r = session.login(account.trim(), password)) {
                is AuthOutcome.Success -> {
                    // Rebuilds the state from snapshot() instead of copying the current one, so
                    // fields taken from the session after sign-in replace the old ones. loading
                    // and error are still cleared explicitly.
                    _state.value = snapshot().copy(loading = false, error = null)
                    // refreshUserProfile() suspends and finishes before the models and
                    // conversations start loading.
                    refreshUserProfile()
                    loadModels()
                    loadConversations()
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(loading = false, error = r.message)
                }
            }
        }
    }

    fun register(email: String, password: String, displayName: String) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            val r = session.register(email.trim(), password, displayName)
            // The current state is read again after register() returns, so changes made while it
            // was running are kept.
            _state.value = when (r) {
                is AuthOutcome.Success -> {
                    _state.value.copy(loading = false, error = null)
                }
                is AuthOutcome.Failure -> {
                    _state.value.copy(loading = false, error = r.message)
                }
            }
        }
    }

    fun checkInviteCode(inviteCode: String, onValid: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = session.checkInviteCode(inviteCode.trim())) {
                is AuthOutcome.Success -> {
                    _state.value = _state.value.copy(loading = false, error = null)
                    // Runs only on success, after loading is cleared, on the viewModelScope
                    // dispatcher.
                    onValid()
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(loading = false, error = r.message)
                }
            }
        }
    }

    fun sendRegisterCode(phone: String, onSent: () -> Unit) {
        viewModelScope.launch {
            _state.value = _state.value.copy(loading = true, error = null)
            when (val r = session.sendRegisterCode(phone.trim())) {
                is AuthOutcome.Success -> {
                    _state.value = _state.value.copy(loading = false, error = null)
                    onSent()
                }
                is AuthOutcome.Failure -> {
                    _state.value = _state.value.copy(loading = false, error = r.message)
                }
            }
        }
    }

}
