/*
 * Hosts either the login or the register fragment in the login_fields container, chosen by an
 * intent extra. The first fragment is itself added to the back stack, so the stack count is 1 on
 * the first screen. onBackPressed finishes the activity at that count instead of popping to an
 * empty container. showAppIntro marks the app as a first launch and hands over to IntroActivity.
 */
package com.dalmetro.boxstormmobile

import android.content.Intent
import android.os.Bundle
import android.util.Log
import androidx.fragment.app.FragmentManager
import com.dalmetro.boxstormmobile.api.BxActivity

class LoginActivity: BxActivity() {

    lateinit var fragmentManager: FragmentManager
    lateinit var preferences: PreferenceManager
    private var straightToSignUp = false
    var autoLogin = true

    /* Lifecycle Methods */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.hide()
        setContentView(R.layout.activity_login)

        /* Check if user should skip to sign up page */
        straightToSignUp = intent.getBooleanExtra("GO_TO_SIGNUP_PAGE", false)

        // Defaults to true when the extra is absent.
        autoLogin = intent.getBooleanExtra("AUTO_LOGIN", true)

        /* Instantiate Preferences */
        preferences = PreferenceManager(this)

        /* Instantiate Fragment Manager */
        fragmentManager = supportFragmentManager
        fragmentManager.addOnBackStackChangedListener {
            Log.d("BackStack", "New count is ${fragmentManager.backStackEntryCount}")
        }
        val fragmentTransaction = fragmentManager.beginTransaction()

        /* Show Sign Up Page */
        if(straightToSignUp) {

            fragmentTransaction.addToBackStack("register")
            fragmentTransaction.replace(R.id.login_fields, RegisterFragment())
        } else {
            fragmentTransaction.addToBackStack("login")
            fragmentTransaction.replace(R.id.login_fields, LoginFragment())
        }
        fragmentTransaction.commit()
    }

    override fun onBackPressed() {
        // The count includes the entry added in onCreate, so a value of 1 means the user is on the
        // initial screen.
        if (fragmentManager.backStackEntryCount <= 1)
            finish()
        else
            fragmentManager.popBackStack()
    }

    /* Other */
    fun showAppIntro() {
        // The flag is set before IntroActivity starts. finish then drops this activity from the
        // task.
        preferences.isFirstTimeLaunch = true
        startActivity(Intent(this@LoginActivity, IntroActivity::class.java))
        finish()
    }
}
