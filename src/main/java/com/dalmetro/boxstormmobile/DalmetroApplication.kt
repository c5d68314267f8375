/*
 * Holds process-wide state in a companion object: the application context saved in onCreate, the
 * current company tenant and the current user. Setting user also copies its email into username.
 * checkCompany sends the given activity to the login screen with auto-login off when no company is
 * set. It clears the task and finishes the calling activity.
 */
package com.dalmetro.boxstormmobile

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.dalmetro.boxstormmobile.dalmetro_objects.User
import com.dalmetro.boxstormmobile.dalmetro_objects.admin.CompanyTenant
import com.dalmetro.boxstormmobile.util.isNull

class DalmetroApplication : Application() {

    companion object {
        @SuppressLint("StaticFieldLeak")
        var context: Context? = null

        val appContext: Context?
            get() = context

        var company: CompanyTenant? = null
        var user: User = User()
            set(value) {
                field = value
                username = value.email
            }
        var username: String? = null

        fun checkCompany(activity: Activity) {
            if(company.isNull()) {
                val intent = Intent(activity, LoginActivity::class.java)
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.putExtra("AUTO_LOGIN", false)
                activity.startActivity(intent)
                activity.finish()
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        context = applicationContext
    }


}
