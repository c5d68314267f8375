/*
 * Rejects a request before it is sent when the device reports no active network, throwing
 * NoInternetException instead of letting the request fail later.
 */
package com.dalmetro.boxstormmobile.network

import android.net.ConnectivityManager
import com.dalmetro.boxstormmobile.exceptions.NoInternetException
import java.io.IOException
import kotlin.UninitializedPropertyAccessException
import okhttp3.Interceptor
import okhttp3.Response

class ConnectionCheckInterceptor(
    private val connectivityManager: ConnectivityManager
): Interceptor {
    private fun isConnected(): Boolean {
        // The inner return exits the function directly, and a network that is only connecting
        // still counts as connected.
        return try {
            val activeNetworkInfo = connectivityManager.activeNetworkInfo
            return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
        } catch (e: UninitializedPropertyAccessException) {
            // If the connectivity manager property has not been initialized yet, the device is
            // treated as offline.
            false
        }
    }

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        if (!isConnected()) {
            throw NoInternetException()
        }

        return chain.proceed(
            chain.request()
        )
    }
}
