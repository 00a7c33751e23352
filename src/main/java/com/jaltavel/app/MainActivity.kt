package com.jaltavel.app

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Intent
import android.content.res.ColorStateList
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputFilter
import android.text.InputType
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/**
 * The main screen: takes a DNS address or a setup code, turns the filtering
 * VPN on and off, and keeps grown-up actions behind a PIN.
 */
class MainActivity : AppCompatActivity() {

    private lateinit var inputLayout: TextInputLayout
    private lateinit var input: TextInputEditText
    private lateinit var status: TextView
    private lateinit var toggle: Button
    private lateinit var managedButton: Button
    private lateinit var screenSettingButton: Button
    private lateinit var shortsStatus: TextView

    private val handler = Handler(Looper.getMainLooper())

    /**
     * Registered as a property so it exists before the activity starts, which the result API
     * requires. Only an OK result starts protection; any other result shows the denied status.
     */
    private val vpnConsent = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == RESULT_OK) startProtection() else status.setText(R.string.status_permission_denied)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        inputLayout = findViewById(R.id.address_layout)
        input = findViewById(R.id.address)
        status = findViewById(R.id.status)
        toggle = findViewById(R.id.toggle)
        managedButton = findViewById(R.id.managed)
        toggle.setOnClickListener { onToggle() }

        // The lock button only makes sense when the app is the device owner.
        managedButton.visibility = if (Managed.isDeviceOwner(this)) View.VISIBLE else View.GONE
        managedButton.setOnClickListener { onManagedButton() }

        screenSettingButton = findViewById(R.id.screen_setting_button)
        shortsStatus = findViewById(R.id.shorts_status)
        screenSettingButton.setOnClickListener { explainScreenSetting() }
    }

    override fun onResume() {
        super.onResume()
        // Ask the service to say whether it is alive, rather than passing off
        // the last thing it remembered as the truth.
        if (VpnState.running) {
            startService(Intent(this, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_CHECK))
        }
        refresh()
        scheduleRefreshes()
        front = this
        pendingClaim?.let { pendingClaim = null; it(this) }
    }

    override fun onPause() {
        front = null
        super.onPause()
    }

    private fun onToggle() {
        // Stopping needs the existing PIN. Starting only needs a PIN to exist and asks for a new
        // one if there is none.
        if (VpnState.running) {
            requirePin {
                Prefs.setEnabled(this, false)
                startService(Intent(this, DnsVpnService::class.java).setAction(DnsVpnService.ACTION_STOP))
                // Gives the service a moment to stop before the status is read again.
                handler.postDelayed({ refresh() }, 400)
            }
            return
        }

        val value = input.text?.toString().orEmpty().trim()
        inputLayout.error = null

        // A blank field with an address already remembered means "turn it back
        // on", not "you need to type something".
        if (value.isEmpty()) {
            if (Prefs.address(this).isNotEmpty()) {
                ensurePin { askForVpn() }
            } else {
                inputLayout.error = getString(R.string.error_empty)
            }
            return
        }

        // A short code is recognized before it is parsed, because it would
        // otherwise fail as a bad address.
        if (SetupCode.looksLikeCode(value)) {
            claimCode(value)
            return
        }

        val endpoint = Endpoint.parse(value, false)
        if (endpoint == null) {
            inputLayout.error = getString(R.string.error_address)
            return
        }

        // Typing an address ourselves clears any organization profile. The PIN
        // is asked BEFORE the address is written.
        Prefs.setProfileName(this, "")
        // If the new-PIN dialog is cancelled or fails, nothing here runs, so no address is stored
        // and no VPN is asked for.
        ensurePin {
            Prefs.setAddress(this, value)
            askForVpn()
        }
    }

    /** Look the code up off the main thread. */
    private fun claimCode(code: String) {
        // Blocks a second claim while one is in flight. Every result turns the button back on.
        toggle.isEnabled = false
        status.setText(R.string.status_checking_code)
        Thread(
            {
                // A network call, so it runs on this worker thread. All view changes go through
                // runOnUiThread.
                val result = SetupCode.claim("https://dns.setup.example", code, false)
                val show: MainActivity.() -> Unit = {
                    toggle.isEnabled = true
                    when (result) {
                        is SetupCode.Result.Ok -> {
                            input.setText("")
                            status.text = getString(R.string.status_code_ok, result.claim.profileName)
                            // This path stores an address just as the other one
                            // does, so it is held to the same lock.
                            ensurePin {
                                Prefs.setAddress(this, result.claim.dohUrl)
                                Prefs.setProfileName(this, result.claim.profileName)
                                Prefs.setBlockShortVideos(this, result.claim.blockShortVideos)
                                askForVpn()
                            }
                        }
                        SetupCode.Result.Unknown -> {
                            inputLayout.error = getString(R.string.error_code_unknown)
                        }
                        SetupCode.Result.TooMany -> inputLayout.error = getString(R.string.error_code_too_many)
                        SetupCode.Result.Unreachable -> inputLayout.error = getString(R.string.error_code_unreachable)
                    }
                    // The Ok branch leaves out refresh so the "code accepted" text is not
                    // overwritten. Its own refreshes come after the service starts.
                    if (result !is SetupCode.Result.Ok) refresh()
                }
                // The screen may have been rotated or left while the code was checked: the result
                // goes to the screen in front, or waits for the next one to resume.
                runOnUiThread { front?.show() ?: run { pendingClaim = show } }
            },
            "jaltavel-setup-code",
        ).start()
    }

    private fun askForVpn() {
        // A null result means consent is already granted, so the explanation and system dialog are
        // skipped.
        val intent = VpnService.prepare(this)
        if (intent == null) {
            startProtection()
            return
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.explain_vpn_title)
            .setMessage(R.string.explain_vpn_message)
            .setPositiveButton(R.string.explain_continue) { _, _ -> vpnConsent.launch(intent) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun startProtection() {
        // The enabled flag is written before the service is started.
        Prefs.setEnabled(this, true)
        startService(Intent(this, DnsVpnService::class.java))
        scheduleRefreshes()
    }

    /**
     * Re-check a few times after a change, while the service is starting up.
     */
    private fun scheduleRefreshes() {
        // Each delay counts from now, not from the previous one: checks run at 0.6 s, 2.5 s and 6
        // s.
        for (delay in longArrayOf(600, 2500, 6000)) {
            handler.postDelayed({ refresh() }, delay)
        }
    }

    /** Put the words and the colour on the STATUS, not beside it. */
    private fun refresh() {
        val running = VpnState.running
        status.setText(
            when {
                !running -> R.string.status_off
                VpnState.health == Health.UNREACHABLE -> R.string.status_on_unreachable
                VpnState.health == Health.REFUSED -> R.string.status_on_refused
                else -> R.string.status_on
            },
        )

        val who = Prefs.profileName(this)
        // The profile name replaces the plain "on" text only when health is neither UNREACHABLE
        // nor REFUSED, so problem messages are never hidden.
        if (running && who.isNotEmpty() && VpnState.health != Health.UNREACHABLE && VpnState.health != Health.REFUSED) {
            status.text = getString(R.string.status_on_for, who)
        }

        toggle.setText(if (running) R.string.action_stop else R.string.action_start)
        // While running, the address cannot be edited. Changing it means stopping first, which
        // needs the PIN.
        input.isEnabled = !running
        inputLayout.visibility = if (running) View.GONE else View.VISIBLE
        findViewById<View>(R.id.intro).visibility = if (running) View.GONE else View.VISIBLE

        // True when both an address and a profile name are remembered. The helper text then names
        // that profile.
        val waitingForCode = Prefs.address(this).isNotEmpty() && who.isNotEmpty()
        inputLayout.helperText =
            if (waitingForCode) getString(R.string.address_helper_ready, who) else getString(R.string.address_helper)

        styleStatus(
            when {
                !running -> StatusLook.OFF
                VpnState.health == Health.UNREACHABLE || VpnState.health == Health.REFUSED -> StatusLook.PROBLEM
                else -> StatusLook.ON
            },
        )
        // One action, and which it is decides how it reads: filled while it is
        // the thing to DO, quiet once it would undo rather than help.
        toggle.backgroundTintList = ColorStateList.valueOf(
            color(if (running) R.color.kf_neutral else R.color.kf_primary),
        )
        toggle.setTextColor(color(if (running) R.color.kf_text else R.color.kf_on_primary))

        managedButton.setText(if (Prefs.locked(this)) R.string.action_unlock else R.string.action_lock)

        refreshShortVideos()
    }

    /**
     * Walk a parent to the accessibility setting that makes video blocking work.
     *
     * On Android 13 and later, an install that did not come from the Play Store
     * gets an extra note about restricted settings.
     */
    private fun explainScreenSetting() {
        // TIRAMISU is API 33. If the installer cannot be read, the install counts as not from the
        // Play Store, so the note is shown.
        val restricted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !installedFromPlayStore()
        val message = buildString {
            append(getString(R.string.explain_screen_steps))
            if (restricted) {
                append("\n\n")
                append(getString(R.string.explain_screen_restricted))
            }
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.explain_screen_title)
            .setMessage(message)
            .setPositiveButton(R.string.explain_open_setting) { _, _ -> openScreenSetting() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Open THIS service's accessibility screen, falling back to the general
     * accessibility settings if the direct screen cannot be opened.
     */
    private fun openScreenSetting() {
        val component = ComponentName(this, ShortVideoService::class.java).flattenToString()
        // Passes this service's flattened component name so the settings list can point at its
        // entry.
        val args = Bundle().apply { putString(":settings:fragment_args_key", component) }
        val direct = Intent("android.settings.ACCESSIBILITY_DETAILS_SETTINGS")
            .putExtra(Intent.EXTRA_COMPONENT_NAME, component)
        val fallback = Intent("android.settings.ACCESSIBILITY_SETTINGS")
            .putExtra(":settings:fragment_args_key", component)
            .putExtra(":settings:show_fragment_args", args)
        // Both a missing screen and a refused launch fall back to the general accessibility list.
        try {
            startActivity(direct)
        } catch (_: ActivityNotFoundException) {
            startActivity(fallback)
        } catch (_: SecurityException) {
            startActivity(fallback)
        }
    }

    /**
     * Whether the installer was the Play Store; false if it cannot be told.
     */
    private fun installedFromPlayStore(): Boolean = runCatching {
        // getInstallSourceInfo exists from API 30 (R). Older versions use the deprecated call. Any
        // exception, such as an unknown package, gives false through getOrDefault.
        val source =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                packageManager.getInstallerPackageName(packageName)
            }
        // A null installer name compares unequal, so it gives false.
        source == "com.android.vending"
    }.getOrDefault(false)

    /** Show the short-video line and, if the screen setting is off, the button to it. */
    private fun refreshShortVideos() {
        val wanted = Prefs.blockShortVideos(this)
        val live = ScreenSetting.enabled(this)

        // With blocking not wanted, the line and the button are both hidden, whatever the setting.
        shortsStatus.visibility = if (wanted) View.VISIBLE else View.GONE
        shortsStatus.setText(if (live) R.string.shorts_status_on else R.string.shorts_status_needs_service)
        screenSettingButton.visibility = if (wanted && !live) View.VISIBLE else View.GONE
    }

    private fun onManagedButton() {
        if (Prefs.locked(this)) {
            requirePin {
                val removed = Managed.unlock(this)
                // The stored lock flag changes only when the device call succeeds, so the button
                // label follows the device's real state.
                if (removed) Prefs.setLocked(this, false)
                refresh()
                status.setText(if (removed) R.string.status_unlocked else R.string.status_lock_failed)
            }
        } else {
            ensurePin {
                val locked = Managed.lock(this)
                // Same rule as unlocking: Prefs records the lock only once Managed.lock reports
                // success.
                if (locked) Prefs.setLocked(this, true)
                refresh()
                status.setText(if (locked) R.string.status_locked else R.string.status_lock_failed)
            }
        }
    }

    private fun styleStatus(look: StatusLook) {
        val (bg, fg) = when (look) {
            StatusLook.ON -> R.color.kf_primary to R.color.kf_on_primary
            StatusLook.PROBLEM -> R.color.kf_problem_bg to R.color.kf_problem_text
            StatusLook.OFF -> R.color.kf_neutral to R.color.kf_text
        }
        status.backgroundTintList = ColorStateList.valueOf(color(bg))
        status.setTextColor(color(fg))
    }

    private enum class StatusLook { ON, PROBLEM, OFF }

    private fun color(res: Int): Int = ContextCompat.getColor(this, res)

    /** Show the keyboard with the dialog and put the cursor in the field. */
    private fun focusWithKeyboard(dialog: AlertDialog, field: EditText) {
        // Called after show(), so the dialog's window is in place. The keyboard then opens with
        // the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE)
        field.requestFocus()
    }

    /** Make sure a PIN exists before going on, asking for a new one if none is set. */
    private fun ensurePin(then: () -> Unit) {
        if (Prefs.pinHash(this).isEmpty()) askNewPin(then) else then()
    }

    private fun requirePin(then: () -> Unit) {
        val stored = Prefs.pinHash(this)
        // With no PIN stored, the action runs without asking. Locking only starts once a PIN has
        // been set.
        if (stored.isEmpty()) {
            then()
            return
        }
        // The lock is checked before the dialog opens, so no PIN can be tried during a lockout.
        val guard = PinGuard(Prefs.pinAttempts(this))
        if (guard.isLocked()) {
            // Rounds up to whole seconds, so 1 ms left reads as 1 and 1001 ms reads as 2. The
            // toast never says 0 while the lock still holds.
            val wait = (guard.remainingLockMillis() + 999) / 1000
            Toast.makeText(
                this,
                getString(R.string.pin_locked, wait),
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        val field = pinField(R.string.pin_hint)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pin_enter_title)
            .setView(field.wrap())
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (Pin.verify(field.text.toString(), stored)) {
                    guard.recordSuccess()
                    then()
                } else {
                    guard.recordFailure()
                    Toast.makeText(this, R.string.pin_wrong, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        focusWithKeyboard(dialog, field)
    }

    private fun askNewPin(then: () -> Unit) {
        val first = pinField(R.string.pin_hint)
        val second = pinField(R.string.pin_confirm_hint)
        val view = first.wrap(second)
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.pin_set_title)
            .setMessage(R.string.pin_set_message)
            .setView(view)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                val pin = first.text.toString()
                when {
                    // Format is checked before the two entries are compared, so a bad PIN reports
                    // its format rather than a mismatch.
                    !Pin.isValid(pin) ->
                        Toast.makeText(this, R.string.pin_format, Toast.LENGTH_LONG).show()
                    pin != second.text.toString() ->
                        Toast.makeText(this, R.string.pin_mismatch, Toast.LENGTH_LONG).show()
                    else -> {
                        // Only the value from Pin.create is stored, and the action runs only after
                        // it is written.
                        Prefs.setPinHash(this, Pin.create(pin))
                        then()
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        focusWithKeyboard(dialog, first)
    }

    private fun pinField(hint: Int): EditText = EditText(this).apply {
        setHint(hint)
        inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        // Digits only, masked, and at most 8 characters. Pin.isValid decides what else is
        // accepted.
        filters = arrayOf(InputFilter.LengthFilter(Pin.MAX_LENGTH))
    }

    private fun EditText.wrap(vararg rest: EditText): LinearLayout = LinearLayout(this@MainActivity).apply {
        orientation = LinearLayout.VERTICAL
        // 24 dp in pixels: at density 2.0 that is 48 px on the sides and 24 px on top.
        val pad = (24 * resources.displayMetrics.density).toInt()
        setPadding(pad, pad / 2, pad, 0)
        addView(this@wrap)
        for (field in rest) addView(field)
    }

    companion object {
        /** The screen in front, or null while none is; only touched on the main thread. */
        private var front: MainActivity? = null

        /** A setup-code result that came back while no screen was in front. */
        private var pendingClaim: (MainActivity.() -> Unit)? = null
    }
}
