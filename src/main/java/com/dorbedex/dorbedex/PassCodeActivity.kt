/*
 * Runs a four-digit PIN keypad screen in one of two modes, chosen by the stored "KEY_IS_LOCKED"
 * value. In unlock mode the entry is checked against the stored "PASS_CODE". Otherwise the PIN is
 * entered twice and saved. Key presses go onClick → handleClick → addDigit or deleteDigit, which
 * fill four slots and recolour four bullets; the fourth digit schedules verifyPasscode 500 ms
 * later, and it finishes through AppUtils.finishPinSetup and clears the slots. The fingerprint
 * path uses keys that initKeyStore prepares during onCreate: showFingerprintDialog initializes a
 * cipher and shows FingerprintDialogFragment, then onPurchased and testEncryption finish on
 * success, while onFingerprintError can start a 30-second countdown that blocks the dialog. Logout
 * results arrive on the Otto bus, which is registered only between onResume and onPause.
 */
package com.dorbedex.dorbedex

import android.annotation.TargetApi
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Typeface
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.preference.PreferenceManager
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.text.Spannable
import android.text.SpannableString
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat

import com.animation.CircleRippleLayout

import java.security.KeyStore
import java.security.KeyStoreException
import java.text.NumberFormat
import java.util.HashMap
import java.util.Locale

import javax.crypto.BadPaddingException
import javax.crypto.Cipher
import javax.crypto.IllegalBlockSizeException
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

import app.auth.AuthView
import app.auth.BusProvider

import app.common.AppDialogs
import app.common.AppUtils
import app.common.DeviceIdProvider
import app.common.DialogCallback
import app.common.ErrorMessages
import app.common.LocaleHelper
import app.common.WaitDialog

import analytics.Analytics

import fingerprint.FingerprintDialogFragment
import fingerprint.FingerprintHelper

import io.id123.responderid.R

import session.UserSession

import api.MyDeviceErrorEvent
import api.MyDeviceResponseEvent

import prefs.SharedPreferenceData
import app.credential.AddCredentialApi
import organizations.Organization
import com.squareup.otto.Subscribe

/**
 * Acts as the click listener for every key, the delete and back buttons and the fingerprint
 * button, and as an AuthView whose progress methods share a single WaitDialog field.
 */
class PassCodeActivity : AppCompatActivity(), FingerprintHelper.Callback,
    View.OnClickListener, AuthView {

    /**
     * AndroidKeyStore instance; createKey and initCipher both call load(null) on it before
     * generating or reading a key.
     */
    private lateinit var keyStore: KeyStore
    /**
     * AES generator backed by AndroidKeyStore, assigned only on API 23 (M) and above.
     */
    private lateinit var keyGenerator: KeyGenerator
    /**
     * Default shared preferences, read only by showFingerprintDialog to choose between the
     * fingerprint and password stages; the PIN and the lock flag live in sharedPreferenceData
     * instead.
     */
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Cipher for the "key_not_invalidated" alias, re-initialized into ENCRYPT_MODE by initCipher
     * each time the fingerprint button opens the dialog.
     */
    private lateinit var cipherNotInvalidated: Cipher
    /**
     * Set by initKeyStore: true only on API 24 (N) and above when the device has no secure lock
     * screen or no enrolled fingerprints, and false when fingerprints are enrolled. When true, the
     * fingerprint button shows a registration snackbar instead of the dialog.
     */
    private var isFingerprintAvailable = false
    /**
     * True while countDownTick is still counting down; showFingerprintDialog shows a toast and
     * returns instead of showing the dialog during that time.
     */
    private var isCountDownRunning = false
    private lateinit var progressDialog: WaitDialog
    /**
     * Rebuilt by onFingerprintError and reposted by countDownTick every second until the count
     * reaches zero.
     */
    private lateinit var countDownRunnable: Runnable
    /**
     * Seconds left in the countdown, printed in the too-many-attempts toast.
     */
    private var countDownSeconds = 0

    /**
     * UI widgets
     */
    private lateinit var textFourDigitPassCode: TextView
    /**
     * Secondary prompt, hidden in unlock mode and after the first entry in setup mode.
     */
    private lateinit var textViewEnterFourDigit: TextView
    private lateinit var imageCrossButton: TextView
    private lateinit var imageBackButton: TextView
    /**
     * Forgot-PIN link, made visible only in unlock mode; setupForgotPin replaces the click
     * listener that setClickListeners gives it.
     */
    private lateinit var mTextViewForgotPin: TextView

    /**
     * Labels inside the keypad keys; findViews sets their text to locale-formatted digits, and
     * they take no clicks themselves.
     */
    private lateinit var tvOne: TextView
    private lateinit var tvTwo: TextView
    private lateinit var tvThree: TextView
    private lateinit var tvFour: TextView
    private lateinit var tvFive: TextView
    private lateinit var tvSix: TextView
    private lateinit var tvSeven: TextView
    private lateinit var tvEight: TextView
    private lateinit var tvNine: TextView
    private lateinit var tvZero: TextView

    /**
     * Progress bullets: blue marks a filled slot and white an empty one. addDigit, deleteDigit and
     * verifyPasscode keep them in step with the digit fields.
     */
    private lateinit var imageBulletOne: ImageView
    private lateinit var imageBulletTwo: ImageView
    private lateinit var imageBulletThree: ImageView
    private lateinit var imageBulletFour: ImageView

    /**
     * Clickable keys whose view ids, not their labels, decide in handleClick which token addDigit
     * stores.
     */
    private lateinit var one: CircleRippleLayout
    private lateinit var two: CircleRippleLayout
    private lateinit var three: CircleRippleLayout
    private lateinit var four: CircleRippleLayout
    private lateinit var five: CircleRippleLayout
    private lateinit var six: CircleRippleLayout
    private lateinit var seven: CircleRippleLayout
    private lateinit var eight: CircleRippleLayout
    private lateinit var nine: CircleRippleLayout
    private lateinit var zero: CircleRippleLayout
    /**
     * Fingerprint button, disabled for one second after each press.
     */
    private lateinit var fingerPrintImage: CircleRippleLayout
    /**
     * Row holding the fingerprint button; initKeyStore hides it when there is no hardware (on N
     * and above) and shows it in unlock mode.
     */
    private lateinit var fingerLayout: LinearLayout
    /**
     * Anchor for the snackbars shown through AppUtils.showSnackbarOnLayout.
     */
    private lateinit var coordinatorLayout: CoordinatorLayout

    /**
     * Local data
     */
    private val deviceInfoMap = HashMap<String, Any>()
    /**
     * Reused for every logout failure analytics event; its keys are overwritten on each error.
     */
    private val errorResponseMap = HashMap<String, Any>()
    /**
     * Reads and writes the persisted "KEY_IS_LOCKED", "PASS_CODE" and "SUCCESS_DASHBOARD" values.
     */
    private val sharedPreferenceData = SharedPreferenceData()
    private val myDeviceData = AddCredentialApi()

    /**
     * Four slots filled from left to right with word tokens rather than numerals: key one stores
     * "First", so entering 1-2-3-4 concatenates to "FirstSecondThirdFourth" for comparison and
     * storage. A slot is non-empty only if every earlier slot is.
     */
    private var digitOne = ""
    private var digitTwo = ""
    private var digitThree = ""
    private var digitFour = ""
    /**
     * First entry in setup mode, kept until a matching second entry arrives; a mismatch leaves it
     * unchanged.
     */
    private var confirmPasscode = ""

    /**
     * Sets up the key store, key generator and cipher, and checks whether
     * fingerprint authentication can be used on this device.
     */
    private fun initKeyStore() {
        // A missing AndroidKeyStore provider becomes a RuntimeException, which onCreate catches
        // and prints, so no fingerprint setup happens.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore")
        } catch (e: KeyStoreException) {
            throw RuntimeException("Failed to get an instance of KeyStore", e)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator = KeyGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES,
                    "AndroidKeyStore"
                )
            }
        } catch (e: Exception) {
            throw RuntimeException("Failed to get an instance of KeyGenerator", e)
        }

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7
                )
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // If this fails the exception is only printed and the field stays uninitialized.
                cipherNotInvalidated =
                    Cipher.getInstance(
                        KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7
                    )
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)

        // Assigned only on M and above; on older releases reading it at the secure-lock check
        // throws, which ends initKeyStore before any key is generated.
        lateinit var keyguardManager: KeyguardManager
        var fingerprintManager: FingerprintManager? = null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            keyguardManager = getSystemService(
                KeyguardManager::class.java
            )!!
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            fingerprintManager = getSystemService(FingerprintManager::class.java)
        }

        // On N and above: no hardware hides the fingerprint row, while present hardware shows it
        // only in unlock mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            if (fingerprintManager == null || !fingerprintManager.isHardwareDetected) {
                fingerLayout.visibility = View.GONE
            } else {

                if (sharedPreferenceData.getValue(
                        this,
                        "KEY_IS_LOCKED"
                    ).equals("IS_LOCKED", ignoreCase = true)
                ) {
                    fingerLayout.visibility = View.VISIBLE
                }

            }
        }

        // Without a secure lock screen no key is created; on N and above the flag becomes true, so
        // the button gives the registration snackbar.
        if (!keyguardManager.isKeyguardSecure) {
            // No secure lock screen is set up.
            isFingerprintAvailable =
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // A null manager counts as having no enrolled fingerprints, because the safe call
            // yields null and null != true.
            if (fingerprintManager?.hasEnrolledFingerprints() != true) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    isFingerprintAvailable = true
                }
                return
            } else {
                isFingerprintAvailable = false
            }
        }

        // Generate the keys
        createKey("default_key", true)
        createKey("key_not_invalidated", false)

        // Repeats the unlock-mode visibility rule for API 23, where the earlier N-only block did
        // not run.
        if (sharedPreferenceData.getValue(
                this,
                "KEY_IS_LOCKED"
            ).equals("IS_LOCKED", ignoreCase = true)
        ) {
            fingerLayout.visibility = View.VISIBLE
        }

    }

    /**
     * Initialize the Cipher instance with the key created by createKey().
     *
     * @param keyName the key name to init the cipher
     * @return `true` if initialization is successful, `false` otherwise.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private fun initCipher(cipher: Cipher?, keyName: String): Boolean {
        try {
            // Any failure yields false, including a missing key, a null cipher, a failed cast or a
            // key that can no longer be used; showFingerprintDialog maps false to the
            // NEW_FINGERPRINT_ENROLLED stage.
            keyStore.load(null)
            cipher!!.init(
                Cipher.ENCRYPT_MODE, keyStore.getKey(
                    keyName,
                    null
                ) as SecretKey
            )
            return true
        } catch (e: Exception) {
            return false
        }

    }

    /**
     * Function is used by the [AppCompatActivity] to find or bind the view.
     */
    private fun findViews() {
        // Each !! turns a missing view id into an exception during onCreate, before any listener
        // is set.
        textFourDigitPassCode = findViewById<TextView>(R.id.four_digit_passcode)!!
        mTextViewForgotPin = findViewById<TextView>(R.id.forgot_pin_text)!!
        textViewEnterFourDigit = findViewById<TextView>(R.id.enter_4_digit)!!

        imageBulletOne = findViewById<ImageView>(R.id.bullet_one)!!
        imageBulletTwo = findViewById<ImageView>(R.id.bullet_two)!!
        imageBulletThree = findViewById<ImageView>(R.id.bullet_three)!!
        imageBulletFour = findViewById<ImageView>(R.id.bullet_four)!!

        one = findViewById(R.id.one)!!
        two = findViewById(R.id.two)!!
        three = findViewById(R.id.three)!!
        four = findViewById(R.id.four)!!
        five = findViewById(R.id.five)!!
        six = findViewById(R.id.six)!!
        seven = findViewById(R.id.seven)!!
        eight = findViewById(R.id.eight)!!
        nine = findViewById(R.id.nine)!!
        zero = findViewById(R.id.zero)!!

        imageCrossButton = findViewById<TextView>(R.id.cross_button)!!
        // Spoken label is the action string followed by the "button" string.
        AppUtils.setAccessibilityDescription(
            imageCrossButton,
            getString(R.string.id123_delete) + getString(R.string.button)
        )

        imageBackButton = findViewById<TextView>(R.id.back_button)!!
        AppUtils.setAccessibilityDescription(
            imageBackButton,
            getString(R.string.cancel) + getString(R.string.button)
        )

        fingerPrintImage = findViewById(R.id.finger_print_image)!!
        fingerLayout = findViewById(R.id.linear_finger)!!
        coordinatorLayout =
            findViewById(R.id.coordinatorLayout)!!

        // Locale from LocaleHelper, the same one attachBaseContext applies; it is used below only
        // to format the key labels.
        val LoginScreenActivity = Locale(LocaleHelper.getLocale(this))

        tvOne = findViewById(R.id.tv_one)!!
        tvTwo = findViewById(R.id.tv_two)!!
        tvThree = findViewById(R.id.tv_three)!!
        tvFour = findViewById(R.id.tv_four)!!
        tvFive = findViewById(R.id.tv_five)!!
        tvSix = findViewById(R.id.tv_six)!!
        tvSeven = findViewById(R.id.tv_seven)!!
        tvEight = findViewById(R.id.tv_eight)!!
        tvNine = findViewById(R.id.tv_nine)!!
        tvZero = findViewById(R.id.tv_zero)!!

        // NumberFormat renders each digit in that locale's number system, and the accessibility
        // label reuses the rendered text so that spoken and shown digits agree.
        tvOne.text =
            NumberFormat.getInstance(LoginScreenActivity).format(1L)
        AppUtils.setAccessibilityDescription(
            tvOne,
            tvOne.text.toString() + getString(R.string.button)
        )

        tvTwo.text =
            NumberFormat.getInstance(LoginScreenActivity).format(2L)
        AppUtils.setAccessibilityDescription(
            tvTwo,
            tvTwo.text.toString() + getString(R.string.button)
        )

        tvThree.text =
            NumberFormat.getInstance(LoginScreenActivity).format(3L)
        AppUtils.setAccessibilityDescription(
            tvThree,
            tvThree.text.toString() + getString(R.string.button)
        )

        tvFour.text =
            NumberFormat.getInstance(LoginScreenActivity).format(4L)
        AppUtils.setAccessibilityDescription(
            tvFour,
            tvFour.text.toString() + getString(R.string.button)
        )

        tvFive.text =
            NumberFormat.getInstance(LoginScreenActivity).format(5L)
        AppUtils.setAccessibilityDescription(
            tvFive,
            tvFive.text.toString() + getString(R.string.button)
        )

        tvSix.text =
            NumberFormat.getInstance(LoginScreenActivity).format(6L)
        AppUtils.setAccessibilityDescription(
            tvSix,
            tvSix.text.toString() + getString(R.string.button)
        )

        tvSeven.text =
            NumberFormat.getInstance(LoginScreenActivity).format(7L)
        AppUtils.setAccessibilityDescription(
            tvSeven,
            tvSeven.text.toString() + getString(R.string.button)
        )

        tvEight.text =
            NumberFormat.getInstance(LoginScreenActivity).format(8L)
        AppUtils.setAccessibilityDescription(
            tvEight,
            tvEight.text.toString() + getString(R.string.button)
        )

        tvNine.text =
            NumberFormat.getInstance(LoginScreenActivity).format(9L)
        AppUtils.setAccessibilityDescription(
            tvNine,
            tvNine.text.toString() + getString(R.string.button)
        )

        tvZero.text =
            NumberFormat.getInstance(LoginScreenActivity).format(0L)
        AppUtils.setAccessibilityDescription(
            tvZero,
            tvZero.text.toString() + getString(R.string.button)
        )

    }


    /**
     * Click handled by this class for UI widget.
     */
    private fun handleClick(v: View) {
        // Ids not listed here, such as the forgot-PIN link, do nothing in this method.
        when (v.id) {
            R.id.cross_button -> deleteDigit()

            R.id.one -> addDigit("First")
            R.id.two -> addDigit("Second")
            R.id.three -> addDigit("Third")
            R.id.four -> addDigit("Fourth")
            R.id.five -> addDigit("Five")
            R.id.six -> addDigit("Six")
            R.id.seven -> addDigit("Seven")
            R.id.eight -> addDigit("Eight")
            R.id.nine -> addDigit("Nine")
            R.id.zero -> addDigit("Zero")

            R.id.finger_print_image -> {
                // Debounce: the button stays disabled for 1000 ms through a Handler on the current
                // (main) looper, then enableFingerprintButton re-enables it whatever the dialog
                // outcome.
                fingerPrintImage.isEnabled = false
                val handler = Handler()
                handler.postDelayed({
                    enableFingerprintButton()
                }, 1000)
                if (isFingerprintAvailable) {
                    AppUtils.showSnackbarOnLayout(
                        coordinatorLayout,
                        resources.getString(R.string.finger_print_register), true
                    )

                } else {
                    // The dialog always uses the non-invalidated key; "default_key" is generated
                    // but not used on this path.
                    showFingerprintDialog(cipherNotInvalidated, "key_not_invalidated")
                }


            }

            R.id.back_button -> {
                onBackPressed()
            }


        }
    }

    /**
     *
     * Finger print Authentication
     *
     * */

    /**
     * Creates a symmetric key in the Android Key Store which can only be used after the user has
     * authenticated with fingerprint.
     *
     * @param keyName                          the name of the key to be created
     * @param invalidatedByBiometricEnrollment if `false` is passed, the created key will not
     * be invalidated even if a new fingerprint is enrolled.
     * Only applied on Android N and above.
     */
    fun createKey(keyName: String?, invalidatedByBiometricEnrollment: Boolean) {
        try {
            // The key store must be loaded before the generator can write a new alias into it.
            keyStore.load(null)

            lateinit var builder: KeyGenParameterSpec.Builder
            // AES/CBC/PKCS7 with encrypt and decrypt purposes and user authentication required,
            // matching the transformation of cipherNotInvalidated; a mismatch would make
            // Cipher.init fail in initCipher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                builder = KeyGenParameterSpec.Builder(
                    keyName.toString(),
                    KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
                )
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setUserAuthenticationRequired(true)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
            }
            // Below N the invalidation choice is not applied at all.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(invalidatedByBiometricEnrollment)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator.init(builder.build())
            }
            keyGenerator.generateKey()
        } catch (e: Exception) {
            // Failures are only printed; initKeyStore carries on with the next alias.
            e.printStackTrace()
        }

    }

    /**
     * Handles the result of the fingerprint dialog.
     *
     * @param withFingerprint `true` if the user authenticated with a fingerprint
     * @param crypto          the Crypto object
     */
    fun onPurchased(
        withFingerprint: Boolean,
        crypto: FingerprintManager.CryptoObject?
    ) {
        // A fingerprint success finishes only after testEncryption proves the authenticated cipher
        // works; the other path finishes with OK directly. The !! operators throw if the crypto
        // object or its cipher is null.
        if (withFingerprint) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                testEncryption(crypto!!.cipher!!)
            }
        } else {
            returnPassCodeOk()
        }
    }

    private fun deleteDigit() {

        // Branches run from fullest to emptiest so that only the last filled slot is cleared.
        // Example: with "First" and "Second" set, the third branch clears digitTwo, leaving bullet
        // one blue and bullets two and three white.
        if (digitOne.isNotEmpty() && digitTwo.isNotEmpty() && digitThree.isNotEmpty() && digitFour.isNotEmpty()) {

            digitFour = ""

            imageBulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

            imageBulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

            imageBulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

            imageBulletFour.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_white, null
                )
            )

        } else if (digitOne.isNotEmpty() && digitTwo.isNotEmpty() && digitThree.isNotEmpty()) {

            digitThree = ""

            imageBulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

            imageBulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

            imageBulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_white, null
                )
            )

        } else if (digitOne.isNotEmpty() && digitTwo.isNotEmpty()) {

            digitTwo = ""

            imageBulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

            imageBulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_white, null
                )
            )

            imageBulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_white, null
                )
            )

        } else if (digitOne.isNotEmpty()) {

            digitOne = ""

            imageBulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_white, null
                )
            )

            imageBulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_white, null
                )
            )

            imageBulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_white, null
                )
            )

        } else {
            // Nothing entered: no change, and the bullets are left as they are.
            return
        }

        // Runs after every non-empty case, so bullet four is white after any deletion.
        imageBulletFour.setImageDrawable(
            VectorDrawableCompat.create(
                resources, R.drawable.ic_rectangle_white, null
            )
        )

    }

    private fun addDigit(digit: String) {

        // Each branch requires the target slot and every later slot to be empty, so the first free
        // slot is filled; a fifth press with all four full matches no branch and is ignored.
        if (digitOne.isEmpty() && digitTwo.isEmpty() && digitThree.isEmpty() && digitFour.isEmpty()) {

            digitOne = digit

            imageBulletOne.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

        } else if (digitTwo.isEmpty() && digitThree.isEmpty() && digitFour.isEmpty()) {

            digitTwo = digit

            imageBulletTwo.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

        } else if (digitThree.isEmpty() && digitFour.isEmpty()) {

            digitThree = digit

            imageBulletThree.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )

        } else if (digitFour.isEmpty()) {

            digitFour = digit

            imageBulletFour.setImageDrawable(
                VectorDrawableCompat.create(
                    resources, R.drawable.ic_rectangle_blue, null
                )
            )
            // Only filling the fourth slot triggers verification, 500 ms later so the fourth
            // bullet is visible first.
            verifyPasscodeDelayed()
        }

    }


    /**
     * Register listeners of UI widgets.
     */
    private fun setClickListeners() {
        one.setOnClickListener(this)
        two.setOnClickListener(this)
        three.setOnClickListener(this)
        four.setOnClickListener(this)
        five.setOnClickListener(this)
        six.setOnClickListener(this)
        seven.setOnClickListener(this)
        eight.setOnClickListener(this)
        nine.setOnClickListener(this)
        zero.setOnClickListener(this)
        imageCrossButton.setOnClickListener(this)
        fingerPrintImage.setOnClickListener(this)
        imageBackButton.setOnClickListener(this)
        // setupForgotPin runs later in onCreate and replaces this listener with its own.
        mTextViewForgotPin.setOnClickListener(this)
    }

    /**
     * Return to caller with a OK result code.
     */
    private fun returnPassCodeOk() {
        // The same finish call a correct PIN uses: key "PASS_CODE_KEY", value "OK", flag false.
        AppUtils.finishPinSetup(this, "PASS_CODE_KEY", "OK", false)
    }

    /**
     * Handle forgotPin text on click event
     */
    private fun setupForgotPin() {

        // Blue, underlined, bold spans cover the whole string, which is appended after any text
        // the layout already gives the view.
        val text = SpannableString(getString(R.string.forgot_pin))
        text.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.blue_color)),
            0,
            text.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        text.setSpan(
            UnderlineSpan(),
            0,
            text.length,
            0
        )

        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        text.setSpan(StyleSpan(Typeface.BOLD), 0, text.length, 0)
        mTextViewForgotPin.append(text)

        AppUtils.setAccessibilityDescription(
            mTextViewForgotPin,
            getString(R.string.forgot_pin) + getString(R.string.link)
        )

        mTextViewForgotPin.movementMethod = LinkMovementMethod.getInstance()

        // The one-second disable keeps rapid taps from stacking several reset dialogs.
        mTextViewForgotPin.setOnClickListener {
            mTextViewForgotPin.isEnabled = false
            val handler = Handler()
            handler.postDelayed({
                enableForgotPin()
            }, 1000)

            AppDialogs(
                this@PassCodeActivity,
                resources.getString(R.string.reset_pin),
                resources.getString(R.string.tap_ok_to_log_out_from_your_current_session),
                resources.getString(R.string.ok),
                resources.getString(R.string.cancel),
                object : DialogCallback {
                    override fun onTextEntered(input: CharSequence) {

                    }

                    override fun onOptionSelected(
                        position: Int,
                        selectData: String,
                        selectDataUrl: String,
                        organization: Organization
                    ) {
                    }

                    // Cancels all notifications of this app, logs out locally with an empty
                    // message and a false flag, then records a successful logout with the device
                    // id.
                    override fun onPositiveButton() {
                        val notificationManager =
                            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
                        notificationManager.cancelAll()
                        AppUtils.logout(
                            this@PassCodeActivity,
                            "",
                            sharedPreferenceData, false
                        )

                        // deviceInfoMap is shared with onLogoutAfterResponseEvent; each logout
                        // overwrites the same two keys.
                        deviceInfoMap["device-id"] =
                            DeviceIdProvider().getDeviceId(this@PassCodeActivity)
                        deviceInfoMap["status"] = "success"
                        Analytics.logEvent(Analytics.LOGOUT_EVENT, deviceInfoMap)
                        Analytics.flush()
                    }

                    override fun onNegativeButton() {

                    }
                }
            )
        }

    }

    /**
     * Re-enables the forgot PIN text after the click delay.
     */
    private fun enableForgotPin() {
        mTextViewForgotPin.isEnabled = true
    }

    override fun onClick(v: View) {
        handleClick(v)
    }

    /**
     * Order matters: views must be bound before listeners and before initKeyStore touches
     * fingerLayout, and setupForgotPin comes last so its listener wins.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pass_code_screen)
        findViews()
        setClickListeners()
        AppUtils.setStatusBarColorFlag(this, resources.getColor(R.color.white))

        // Unlock mode gets the unlock prompt and the forgot link. A PIN change gets the change
        // title. Otherwise the layout's own title stays, which verifyPasscode treats as the
        // first-entry phase.
        if (sharedPreferenceData.getValue(
                this,
                "KEY_IS_LOCKED"
            ).equals("IS_LOCKED", ignoreCase = true)
        ) {
            textFourDigitPassCode.text = resources.getString(R.string.enter_pin_code_to_unlock)
            mTextViewForgotPin.visibility = View.VISIBLE
            textViewEnterFourDigit.visibility = View.GONE

        } else {
            if (UserSession.getInstance()!!.isChangingPin()) {
                textFourDigitPassCode.text = resources.getString(R.string.change_id123_pin_code)
            }

        }

        // Any fingerprint setup failure is only printed, and the keypad stays usable.
        try {
            initKeyStore()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        // Every bullet starts white because every slot starts empty.
        imageBulletOne.setImageDrawable(
            VectorDrawableCompat.create(
                resources, R.drawable.ic_rectangle_white, null
            )
        )
        imageBulletTwo.setImageDrawable(
            VectorDrawableCompat.create(
                resources, R.drawable.ic_rectangle_white, null
            )
        )
        imageBulletThree.setImageDrawable(
            VectorDrawableCompat.create(
                resources, R.drawable.ic_rectangle_white, null
            )
        )
        imageBulletFour.setImageDrawable(
            VectorDrawableCompat.create(
                resources, R.drawable.ic_rectangle_white, null
            )
        )

        setupForgotPin()
    }

    /**
     * Only flag 7 starts a countdown, and other flags are ignored. The count starts at 30, and the
     * first tick is posted with no delay on a new Handler.
     */
    override fun onFingerprintError(flag: Int) {
        if (flag == 7) {
            val handler = Handler()
            countDownSeconds = 30
            countDownRunnable = Runnable {
                countDownTick(handler)
            }
            handler.postDelayed(countDownRunnable, 0)
        }
    }

    private fun showFingerprintDialog(cipher: Cipher, keyName: String) {
        // Set up the crypto object for later. The object will be authenticated by use
        // of the fingerprint.
        val fragment = FingerprintDialogFragment()
        // If init succeeds, the stage comes from the "use fingerprint" preference (default true):
        // FINGERPRINT, else PASSWORD.
        if (initCipher(
                cipher, keyName
            )
        ) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.setCryptoObject(
                    FingerprintManager.CryptoObject(
                        cipher
                    )
                )
            }
            fragment.setStage(
                if (sharedPreferences.getBoolean(
                        getString(R.string.use_fingerprint_to_authenticate_key), true
                    )
                )
                    FingerprintDialogFragment.Stage.FINGERPRINT else FingerprintDialogFragment.Stage.PASSWORD
            )
            // The countdown is checked only after the cipher has been initialized, so a blocked
            // attempt still re-initializes it.
            if (isCountDownRunning) {
                Toast.makeText(
                    this@PassCodeActivity,
                    "Too many attempts. Try again after " + countDownSeconds + " Sec",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        } else {
            // The key could not be initialized, e.g. after a new fingerprint got enrolled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                fragment.setCryptoObject(
                    FingerprintManager.CryptoObject(
                        cipher
                    )
                )
            }
            fragment.setStage(FingerprintDialogFragment.Stage.NEW_FINGERPRINT_ENROLLED)
            if (isCountDownRunning) {
                Toast.makeText(
                    this@PassCodeActivity,
                    "Too many attempts. Try again after " + countDownSeconds + " Sec",
                    Toast.LENGTH_SHORT
                ).show()
                return
            }
        }
        fragment.show(fragmentManager, "myFragment")
    }

    /**
     * Verify passcode
     */
    private fun verifyPasscode() {

        // Unlock mode compares the concatenated tokens with the stored "PASS_CODE", ignoring case;
        // a mismatch shows a snackbar and a match finishes with OK.
        if (sharedPreferenceData.getValue(
                this@PassCodeActivity,
                "KEY_IS_LOCKED"
            ).equals(
                "IS_LOCKED",
                ignoreCase = true
            )
        ) {
            // if app is locked open app with  entered pass-code
            // check entered pass-code with stored passcode
            if (!sharedPreferenceData.getValue(
                    this@PassCodeActivity,
                    "PASS_CODE"
                ).equals(
                    digitOne + digitTwo + digitThree + digitFour,
                    ignoreCase = true
                )
            ) {
                AppUtils.showSnackbar(
                    resources
                        .getString(R.string.please_enter_correct_passcode),
                    this@PassCodeActivity,
                    true
                )
            } else {
                AppUtils.finishPinSetup(this@PassCodeActivity, "PASS_CODE_KEY", "OK", false)
            }

        } else {

            // In setup mode the phase is read from the title text: anything other than the confirm
            // prompt means this is the first entry.
            textFourDigitPassCode.isFocusable = true
            textFourDigitPassCode.requestFocus()
            if (!textFourDigitPassCode.text.toString().equals(
                    resources.getString(R.string.confirm_4_digit_pin_code),
                    ignoreCase = true
                )
            ) {
                // Example: entering 1,2,3,4 stores "FirstSecondThirdFourth" and switches the
                // title, so the next four digits are checked against it.
                confirmPasscode = digitOne + digitTwo + digitThree + digitFour
                textFourDigitPassCode.text =
                    resources.getString(R.string.confirm_4_digit_pin_code)
                textViewEnterFourDigit.visibility = View.GONE
            } else {
                // A mismatch keeps the confirm title, so the next attempt is compared with the
                // same first entry again.
                if (!confirmPasscode.equals(
                        digitOne + digitTwo + digitThree + digitFour,
                        ignoreCase = true
                    )
                ) {
                    AppUtils.showSnackbarOnLayout(
                        coordinatorLayout,
                        resources.getString(R.string.please_confirm_correct_passcode),
                        true
                    )
                } else {
                    // The PIN is persisted as its token string, the same form the unlock
                    // comparison reads.
                    sharedPreferenceData
                        .setValue(
                            this@PassCodeActivity,
                            "PASS_CODE",
                            digitOne + digitTwo + digitThree + digitFour
                        )
                    AppUtils.finishPinSetup(this@PassCodeActivity, "PASS_CODE_KEY", "OK", false)
                }
            }
        }
        //reset the bullet count
        digitOne =""
        digitTwo = ""
        digitThree = ""
        digitFour = ""

        // Reached on every outcome, so after a wrong entry the user starts again from four empty
        // slots.
        imageBulletOne.setImageDrawable(
            VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null)
        )
        imageBulletTwo.setImageDrawable(
            VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null)
        )
        imageBulletThree.setImageDrawable(
            VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null)
        )
        imageBulletFour.setImageDrawable(
            VectorDrawableCompat.create(resources, R.drawable.ic_rectangle_white, null)
        )
    }

    /**
     * Show progress
     */
    override fun showProgress() {
        // Creates the dialog held in progressDialog; hideProgress and clearErrors rely on this
        // having run first because the field is lateinit.
        progressDialog = WaitDialog.createWaitDialog(this)
    }

    /**
     * Hide progress
     */
    override fun hideProgress() {
        try {
            // Skipped while finishing; an IllegalArgumentException from dismiss is printed instead
            // of propagated.
            if (!this@PassCodeActivity.isFinishing) {
                progressDialog.dismiss()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    /**
     * clear Errors
     */
    override fun clearErrors() {
        try {
            if (!this@PassCodeActivity.isFinishing) {
                // Shows the progress dialog, with the same finishing guard and exception handling
                // as hideProgress.
                progressDialog.show()
            }
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

    }

    override fun resetView() {
    }

    override fun refreshView() {
    }

    override fun onBackPressed() {
        // Opened from settings to disable the PIN: back always finishes with CANCEL.
        if (!intent.hasExtra("FROM_SETTING_INTENT_TO_DISABLE_PIN")) {
            // During a PIN change, back ends the change, writes the lock flag back to "IS_LOCKED"
            // and finishes with OK and true.
            if (UserSession.getInstance()!!.isChangingPin()) {
                val userSession =
                    UserSession.getInstance()
                userSession?.setChangingPin(false)
                sharedPreferenceData
                    .setValue(this, "KEY_IS_LOCKED", "IS_LOCKED")
                AppUtils.finishPinSetup(this, "PASS_CODE_KEY", "OK", true)
            } else if (sharedPreferenceData.getValue(
                    this@PassCodeActivity,
                    "KEY_IS_LOCKED"
                ).equals("IS_LOCKED", ignoreCase = true)
            ) {
                // In unlock mode, back finishes this activity and those below it in the task that
                // share its affinity.
                finishAffinity()
            } else {
                // Plain setup: back finishes with CANCEL and true.
                AppUtils.finishPinSetup(this, "PASS_CODE_KEY", "CANCEL", true)
            }
        } else {
            AppUtils.finishPinSetup(this, "PASS_CODE_KEY", "CANCEL", true)
        }
    }

    override fun onResume() {
        super.onResume()
        // Otto events reach the @Subscribe methods only while resumed; this must stay paired with
        // the unregister in onPause.
        BusProvider.getBus().register(this)
    }

    override fun onPause() {
        super.onPause()
        BusProvider.getBus().unregister(this)
    }

    /**
     * Finishes the logout after a successful logout response.
     */
    @Subscribe
    fun onLogoutAfterResponseEvent(event: MyDeviceResponseEvent) {
        // Only a "success" status logs out; any other status is ignored here.
        if (event.response
                .status.equals("success", ignoreCase = true)
        ) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.cancelAll()
            AppUtils.logout(
                this@PassCodeActivity,
                event.response.message,
                sharedPreferenceData,
                true
            )

            deviceInfoMap["device-id"] =
                DeviceIdProvider().getDeviceId(this@PassCodeActivity)
            deviceInfoMap["status"] = "success"
            Analytics.logEvent(Analytics.LOGOUT_EVENT, deviceInfoMap)
            Analytics.flush()
        }
    }

    /**
     * For logout after api error occur
     */
    @Subscribe
    fun onLogoutAfterErrorEvent(event: MyDeviceErrorEvent) {
        // A logout error code with a non-empty "SUCCESS_DASHBOARD" value goes to the session-error
        // handler; every other case shows the asset-mapped message in a snackbar.
        if (ErrorMessages().getLogoutErrorCodes().contains(event.errorCode)) {
            if (sharedPreferenceData.getValue(
                    this,
                    "SUCCESS_DASHBOARD"
                ).isNotEmpty()
            ) {
                AppUtils.handleSessionError(
                    this,
                    sharedPreferenceData, event.errorCode, event.errorMessage
                )
            } else {
                AppUtils.showSnackbarOnLayout(
                    coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                        this@PassCodeActivity,
                        event.errorCode, event.errorMessage
                    ), true
                )
            }
        } else {
            AppUtils.showSnackbarOnLayout(
                coordinatorLayout, ErrorMessages.getJsonErrorMsgFromAsset(
                    this@PassCodeActivity,
                    event.errorCode, event.errorMessage
                ), true
            )
        }

        // Failure analytics are recorded for every error event, whichever branch ran above.
        errorResponseMap["status"] = "failure"
        errorResponseMap["cause"] =
            ErrorMessages.getJsonErrorMsgFromAsset(
                this@PassCodeActivity,
                event.errorCode, event.errorMessage
            )
        Analytics.logEvent(Analytics.LOGOUT_EVENT, errorResponseMap)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No menu items are inflated; returning true still reports the menu as handled.
        return true
    }

    /**
     * Checks the authenticated cipher by encrypting a test message.
     *
     * @param cipher the crypto object
     */
    private fun testEncryption(cipher: Cipher) {
        try {
            // The encrypted output is discarded; only whether doFinal succeeds with the
            // authenticated cipher matters.
            val randomBytes = "Very secret message".toByteArray(
                Charsets.UTF_8
            )
            cipher.doFinal(randomBytes)
            returnPassCodeOk()
        } catch (e: BadPaddingException) {
            // Either caught failure shows a toast and logs under className without finishing, so
            // the user stays on the keypad.
            Toast.makeText(
                this,
                "Failed to encrypt the data with the generated key. " +
                        "Retry the purchase", Toast.LENGTH_LONG
            ).show()
            Log.e(
                className,
                "Failed to encrypt the data with the generated key." + e.message
            )
        } catch (e: IllegalBlockSizeException) {
            Toast.makeText(
                this,
                "Failed to encrypt the data with the generated key. " +
                        "Retry the purchase", Toast.LENGTH_LONG
            ).show()
            Log.e(
                className,
                "Failed to encrypt the data with the generated key." + e.message
            )
        }

    }

    private fun enableFingerprintButton() {
        fingerPrintImage.isEnabled = true
    }

    /**
     * Method for count down
     */
    private fun countDownTick(handler: Handler) {
        // Trace: onFingerprintError sets 30 and the immediate tick makes it 29. Ticks one second
        // apart bring it to 0, and the next tick finds 0 and clears isCountDownRunning, about 30
        // seconds in all.
        if (countDownSeconds >= 1) {
            countDownSeconds--
            isCountDownRunning = true
            handler.postDelayed(countDownRunnable, 1000)
            return
        }
        isCountDownRunning = false
    }


    override fun attachBaseContext(newBase: Context) {
        // Runs before onCreate, so every resource lookup in this activity goes through the context
        // LocaleHelper returns for the stored locale.
        super.attachBaseContext(
            LocaleHelper
                .setLocale(newBase, LocaleHelper.getLocale(newBase))
        )
    }

    /**
     * Verify passcode delay
     */
    private fun verifyPasscodeDelayed() {
        // The Handler is created on the main thread during a click, so verifyPasscode also runs on
        // the main thread.
        Handler().postDelayed({
            verifyPasscode()
        }, 500)
    }

    companion object {
        /**
         * Log tag used by testEncryption.
         */
        private val className = PassCodeActivity::class.java.simpleName
        private var activityName = "com.dorbedex.dorbedex.PassCodeActivity1"
        /**
         * Returns activityName.
         */
        val tag: String
            get() = activityName
    }


}
