/*
 * Passes each request down the chain unchanged and returns the response as received.
 */
package com.dalmetro.boxstormmobile.network

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import okhttp3.ResponseBody

class APITrafficInterceptor: Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        // The response is returned untouched, so its body can still be read once by the caller.
        return chain.proceed(chain.request())
    }

    private fun copy(body: ResponseBody): String {
        val source = body.source()
        source.request(java.lang.Long.MAX_VALUE)
        val buffer = source.buffer().clone()
        val responseBody = ResponseBody.create(body.contentType(), body.contentLength(), buffer)

        return responseBody.string()
    }
}
