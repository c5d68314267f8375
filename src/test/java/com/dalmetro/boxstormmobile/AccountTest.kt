/*
 * Drives the intro, sign-up and login screens through Robolectric against the stub server set up
 * by AppTest. Each test launches an activity, types into fields and clicks through the helpers,
 * then checks the intents it starts, the errors or toasts it shows and what the server or
 * preferences hold afterwards. Waits are used wherever the screen depends on a server answer or a
 * dialog that appears later.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class AccountTest : AppTest() {
    @Test
    fun firstRunIntroLeadsToLoginOrSignUpAndLaterLaunchesSkipIt() {
        // The manifest's launcher activity must be the intro.
        val launcher = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(IntroActivity::class.java.name, launcher.component!!.className)

        val intro = launch(IntroActivity::class.java, launcher).get()
        val pager = intro.findViewById<ViewPager>(R.id.intro_view_pager)
        assertEquals(4, pager.adapter!!.count)
        // Moving to the third page fills the third dot and leaves the first one hollow.
        pager.currentItem = 2
        val dots = intro.findViewById<LinearLayout>(R.id.intro_dots)
        assertEquals("●", (dots.getChildAt(2) as TextView).text.toString())
        assertEquals("○", (dots.getChildAt(0) as TextView).text.toString())

        intro.click(R.id.intro_signup_button)
        val signUp = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, signUp.component!!.className)
        // Sign-up from the intro opens the login screen on its sign-up page with automatic login
        // turned off.
        assertTrue(signUp.getBooleanExtra("GO_TO_SIGNUP_PAGE", false))
        assertFalse(signUp.getBooleanExtra("AUTO_LOGIN", true))
        assertTrue(intro.isFinishing)

        // A second launch finishes at once and forwards straight to login, without the sign-up
        // extra, because the intro was already seen.
        val later = launch(IntroActivity::class.java, launcher).get()
        assertTrue(later.isFinishing)
        assertFalse(nextStarted()!!.getBooleanExtra("GO_TO_SIGNUP_PAGE", true))
    }

    @Test
    fun introHelpLinkOpensTheHelpCenter() {
        val intro = launch(IntroActivity::class.java).get()
        // Called directly with a view, as a layout click handler would be.
        intro.goToHelpCenter(intro.findViewById(R.id.intro_view_pager))
        assertEquals(context.getString(R.string.help_center_url), nextStarted()!!.dataString)
        intro.click(R.id.intro_login_button)
        // The login button, unlike sign-up, asks for automatic login.
        assertTrue(nextStarted()!!.getBooleanExtra("AUTO_LOGIN", false))
    }

    @Test
    fun signUpChecksItsFieldsShowsTheEulaAndCreatesTheAccount() {
        val login = launch(LoginActivity::class.java, Intent(context, LoginActivity::class.java).putExtra("GO_TO_SIGNUP_PAGE", true)).get()
        val signUp = login.findViewById<Button>(R.id.signUpButton)
        // Starts disabled; the EULA box is checked before any click.
        assertFalse(signUp.isEnabled)
        login.findViewById<CheckBox>(R.id.register_eula_checkbox).isChecked = true
        login.type(R.id.passwordInputLayout, "secret")
        login.type(R.id.confirmPasswordInputLayout, "secrets")
        // One click reports the missing first name and the mismatched confirmation together, so
        // every field is checked before the form is refused.
        login.click(R.id.signUpButton)
        assertEquals("First name is required", login.findViewById<TextInputLayout>(R.id.firstNameInputLayout).error)
        assertEquals("Does not match", login.findViewById<TextInputLayout>(R.id.confirmPasswordInputLayout).error)

        login.click(R.id.register_eula_review)
        // The EULA dialog appears later, so the test waits for it rather than checking right away.
        waitFor("the EULA") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(allTexts(ShadowDialog.getLatestDialog().findViewById(R.id.eula_content)).contains("License Agreement"))
        ShadowDialog.getLatestDialog().dismiss()

        login.type(R.id.firstNameInputLayout, "Sam")
        login.type(R.id.lastNameInputLayout, "Seller")
        login.type(R.id.emailInputLayout, "sam@example.com")
        // Corrects the confirmation so it matches "secret".
        login.type(R.id.confirmPasswordInputLayout, "secret")
        login.type(R.id.companyInputLayout, "Sam's Shop")
        login.type(R.id.phoneInputLayout, "555-0101")
        login.click(R.id.signUpButton)
        waitFor("the account") { lastToast() == "Your account has been created. Please login to continue." }
        val toLogin = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, toLogin.component!!.className)
        // The account exists on the server with the password typed in the form.
        assertEquals(200, api.authenticate(mapOf("username" to "sam@example.com", "password" to "secret")).execute().code())
        // Relaunching with the intent the app started fills in the new username and then logs in
        // by itself, which finishes the activity.
        val filled = launch(LoginActivity::class.java, toLogin).get()
        assertEquals("sam@example.com", filled.findViewById<TextInputLayout>(R.id.login_username).editText!!.text.toString())
        waitFor("the login") { filled.isFinishing }
    }

    @Test
    fun logInRefusesAWrongPasswordThenRemembersTheUserAndLogsInAutomatically() {
        // Registers only, so the app starts with no stored token.
        register("owner@example.com")
        val login = launch(LoginActivity::class.java, Intent(context, LoginActivity::class.java).putExtra("AUTO_LOGIN", false)).get()
        login.click(R.id.login_login)
        assertEquals("Username is required", login.findViewById<TextInputLayout>(R.id.login_username).error)

        login.type(R.id.login_username, "owner@example.com")
        login.type(R.id.login_password, "wrong")
        login.click(R.id.login_login)
        // A wrong password keeps the user on the login screen.
        waitFor("the refusal") { lastToast() == context.getString(R.string.invalid_username_or_password) }
        assertFalse(login.isFinishing)

        login.type(R.id.login_password, "secret")
        // Remember me stores the token, so a later plain launch logs in without typing.
        login.findViewById<Switch>(R.id.login_remember_me).isChecked = true
        login.click(R.id.login_login)
        waitFor("home") { login.isFinishing }
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
        // The company name is the default that register sends.
        assertEquals("Acme Supply", DalmetroApplication.company!!.name)
        assertEquals("owner@example.com", DalmetroApplication.user.email)
        assertNotNull(prefs.apiToken)

        // No extras this time, so automatic login is not turned off.
        val again = launch(LoginActivity::class.java).get()
        waitFor("the automatic login") { again.isFinishing }
        assertEquals(HomeActivity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun anExpiredAccountIsToldSo() {
        register("owner@example.com")
        // Puts the company's expiration date in the past on the server record.
        server.company("owner@example.com").addProperty("expirationDate", "2020-01-01T00:00:00Z")
        val login = launch(LoginActivity::class.java, Intent(context, LoginActivity::class.java).putExtra("AUTO_LOGIN", false)).get()
        login.type(R.id.login_username, "owner@example.com")
        login.type(R.id.login_password, "secret")
        login.click(R.id.login_login)
        // The message is in a snackbar, so it is found by scanning every text in the window.
        waitFor("the snackbar") { allTexts(login.window.decorView).contains(context.getString(R.string.account_expired_api)) }
        assertFalse(login.isFinishing)
        // The button is enabled again after the refusal, so the user can retry.
        assertTrue(login.findViewById<Button>(R.id.login_login).isEnabled)
    }

    @Test
    fun theLoginScreenShowsTheIntroAgain() {
        // Cleared first, so the check below shows that the button sets it again.
        prefs.isFirstTimeLaunch = false
        val login = launch(LoginActivity::class.java, Intent(context, LoginActivity::class.java).putExtra("AUTO_LOGIN", false)).get()
        login.click(R.id.login_show_intro)
        assertTrue(prefs.isFirstTimeLaunch)
        assertEquals(IntroActivity::class.java.name, nextStarted()!!.component!!.className)
        assertTrue(login.isFinishing)
        // With the flag set again, the intro stays open instead of forwarding.
        assertFalse(launch(IntroActivity::class.java).get().isFinishing)
    }
}
