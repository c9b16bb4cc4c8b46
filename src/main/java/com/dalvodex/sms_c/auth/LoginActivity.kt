/*
 * Runs the sign-in screen: it refills the domain and username fields from SessionManager, sends
 * the three field values to LoginViewModel.login on each tap, and redraws the form from each
 * LoginState the ViewModel posts. Loading shows the spinner and disables the button, and Error
 * shows its message under the form. Success replaces the task with MainActivity and finishes this
 * screen. Branding is applied after setContentView because BrandingManager.apply looks up bar
 * views in the inflated layout.
 */
package com.dalvodex.sms_c.auth

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import com.dalvodex.sms_c.data.SessionManager
import com.dalvodex.sms_c.databinding.ActivityLoginBinding
import com.dalvodex.sms_c.ui.branding.BrandingManager
import com.dalvodex.sms_c.ui.main.MainActivity

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * viewModels() keeps one LoginViewModel across configuration changes, so a login that is
     * running and its state outlive a rotation.
     */
    private val viewModel: LoginViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)

        BrandingManager.apply(this)

        // The last login survives logout, so the form refills with what was typed last time.
        binding.etDomain.setText(SessionManager.getLastLoginDomain(this) ?: "")
        binding.etUsername.setText(SessionManager.getLastLoginUsername(this) ?: "")

        binding.btnLogin.setOnClickListener {
            // A null Editable is sent as an empty string. Only the password is read fresh each
            // time, because it is never refilled.
            viewModel.login(
                binding.etDomain.text?.toString() ?: "",
                binding.etUsername.text?.toString() ?: "",
                binding.etPassword.text?.toString() ?: ""
            )
        }

        // LiveData hands its latest state to a new observer, so a recreated screen shows the
        // spinner or error that was current.
        viewModel.loginState.observe(this) { state ->
            // The button stays disabled while a login runs, so a second tap cannot start another.
            val loading = state is LoginState.Loading
            binding.progressBar.visibility = if (loading) View.VISIBLE else View.GONE
            binding.btnLogin.isEnabled = !loading
            binding.tvError.visibility = if (state is LoginState.Error) View.VISIBLE else View.GONE
            // Idle and Loading need nothing beyond the visibility updates above.
            when (state) {
                is LoginState.Error -> binding.tvError.text = state.message
                is LoginState.Success -> openMain()
                else -> {}
            }
        }
    }

    private fun openMain() {
        // Clearing the task keeps the login screen off the back stack.
        startActivity(Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        })
        finish()
    }
}
