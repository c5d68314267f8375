/*
 * Adds fixed application-id and JSON content-type headers to every outgoing request, plus an
 * Api-Token header built from the constructor token, before passing the request on down the chain.
 */
package com.dalmetro.boxstormmobile.network

import com.dalmetro.boxstormmobile.util.Util
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

class APICredentialInterceptor(
    private var apiToken: String?
): Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
            .addHeader("Application-Id", "YOUR_APPLICATION_ID")
            .addHeader("Content-Type", "application/json")

        // Api-Token is added only when Util.isEmpty reports the token as non-empty, which is what
        // the !! relies on.
        if (!Util.isEmpty(apiToken)) builder.addHeader("Api-Token", apiToken!!)

        return chain.proceed(
            builder.build()
        )
    }
}
