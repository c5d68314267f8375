/*
 * Shows a toast at short or long duration, and every public call ends in show; an API error shows
 * its errorMessage at long duration.
 */
package com.dalmetro.boxstormmobile.util

import android.content.Context
import android.widget.Toast

import com.dalmetro.boxstormmobile.dalmetro_objects.APIError

object ToastUtil {

    fun showShort(context: Context?, message: String) {
        show(context, message, Toast.LENGTH_SHORT)
    }

    fun showLong(context: Context?, message: String) {
        show(context, message, Toast.LENGTH_LONG)
    }

    fun showDalmetroAPIError(context: Context, errorObj: APIError) {
        showLong(context, errorObj.errorMessage)
    }

    private fun show(context: Context?, message: String, toastDuration: Int) {
        Toast.makeText(context, message, toastDuration).show()
    }
}
