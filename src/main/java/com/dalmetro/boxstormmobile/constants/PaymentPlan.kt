/*
 * Ranks plans by a numeric access level from 0 to 5, each with a display-name resource.
 */
package com.dalmetro.boxstormmobile.constants

import com.dalmetro.boxstormmobile.R

enum class PaymentPlan(
        val nameRID: Int,
        val accessLevel: Int
) {
    NONE(R.string.blank, 0),
    FREE(R.string.plan_free, 1),
    BASIC(R.string.plan_basic, 2),
    PREMIUM(R.string.plan_premium, 3),
    ULTIMATE(R.string.plan_ultimate, 4),
    PRO(R.string.plan_pro, 5);

    /**
     * True when the level meets or exceeds this plan's; BASIC.allowed(3) is true, BASIC.allowed(1)
     * false.
     */
    fun allowed(level: Int) : Boolean {
        return level >= accessLevel
    }

    companion object {
        /**
         * Exact match only; an unknown level such as 7 falls back to NONE.
         */
        fun getPlanByAccessLevel(accessLevel: Int) : PaymentPlan {
            values().forEach {
                if (it.accessLevel == accessLevel) {
                    return it
                }
            }
            return NONE
        }
    }
}
