/*
 * Callback for a saved-order response: it ignores the JSON, sets RESULT_OK on the activity and
 * closes it.
 */
package com.dalmetro.boxstormmobile

import android.app.Activity

import com.google.gson.JsonObject

internal class OrderSavedHandler(private val activity: SalesOrderShowActivity) : Function1<JsonObject, Unit> {
    override fun invoke(response: JsonObject) {
        activity.setResult(Activity.RESULT_OK)
        activity.finish()
    }
}
