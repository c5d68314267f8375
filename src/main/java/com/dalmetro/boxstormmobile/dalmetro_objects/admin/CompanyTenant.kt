/*
 * Serializable company tenant record that also works out its payment plan and a localized plan
 * description. getPlan maps trialUsed, accessLevel and expirationDate to a PaymentPlan.
 * getPlanInfo turns that plan into a string taken from Android resources, and when no plan applies
 * it calls daysRemaining to count the days left until expiration.
 */
package com.dalmetro.boxstormmobile.dalmetro_objects.admin

import android.content.Context

import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.Tax
import com.dalmetro.boxstormmobile.dalmetro_objects.inventory.Location
import com.dalmetro.boxstormmobile.constants.PaymentPlan
import com.dalmetro.boxstormmobile.util.isNull

import java.io.Serializable
import java.util.Date

class CompanyTenant: Serializable {
    var id: Long? = null
    var version: Int? = null
    var dateLastModified: Date? = null
    var dateCreated: Date? = null
    var name:                 String? = null
    var url: String? = null
    var businessNumber: String? = null
    var mainPhone: String? = null
    var country: String? = null
    var salesTax:             Tax? = null
    var salesTaxId: Long? = null
    var purchasingTaxId: Long? = null
    var defaultLocationId:    Long? = null
    var defaultLocation:      Location? = null
    var accessLevel = 0
    var expirationDate:       Date? = null
    var trialUsed: Boolean? = null
    var trialExpirationDate:  Date? = null
    var maxUsers: Int? = null
    var imageUrl: String? = null
    var enableScanning: Boolean? = true

    fun getPlanInfo(context: Context): String {
        val plan = getPlan()
        // The title is looked up for every plan but is used only in the paid-plan text.
        val title = context.getString(plan.nameRID)
        val subtitle: String
        if (plan == PaymentPlan.NONE) {
            // With no expirationDate set, the count shown is 0.
            subtitle = context.getString(R.string.trial_left, daysRemaining(this.expirationDate).toString())
        } else {
            // Plural wording applies only above one user; a null maxUsers counts as 0 here and
            // takes the singular form.
            val usersString = if ((maxUsers ?: 0) > 1) {context.getString(R.string.users_plural)} else {context.getString(
                R.string.users_singular)}
            subtitle = context.getString(R.string.plan_name_label, title, "$maxUsers $usersString")
        }
        return subtitle
    }

    fun getPlan(): PaymentPlan {
        // Only a trialUsed of true leads to a real plan; both false and null give NONE.
        return if (this.trialUsed == true) {
            // At PRO's access level, a missing expiration date means FREE; every other level is
            // looked up directly.
            if (accessLevel == PaymentPlan.PRO.accessLevel) {
                if (expirationDate.isNull()) {
                    PaymentPlan.FREE
                } else {
                    PaymentPlan.PRO
                }
            } else {
                PaymentPlan.getPlanByAccessLevel(accessLevel)
            }
        } else {
            PaymentPlan.NONE
        }
    }

    private fun daysRemaining(expirationDate: Date?): Int {
        val start = Date()
        val end = expirationDate ?: start
        // until excludes the end, so first is start and last is end minus 1 ms; the difference is
        // therefore one millisecond less than end minus start.
        val range = start.time until end.time
        val difference = range.last - range.first
        // Integer division truncates toward zero. For example, 36 hours ahead gives 129599999 ms
        // and so 1 day, while a date 36 hours in the past gives -1.
        return (difference / 1000 / 60 / 60 / 24).toInt()
    }
}
