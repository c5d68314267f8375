/*
 * Handles responses after the request is sent: it strips the Success-Message header from the
 * request first, then acts on the status code. A 200 shows that message; a 503 shows an
 * unavailable toast and swaps the body for a fixed JSON error. Any other code is peeked as an
 * APIError, shown as a toast, and error code 407 opens the login screen after a delay. Toasts are
 * posted to the main looper because interception runs off the UI thread.
 * PendingUpdateInterceptorHelper.showToast gates only the error toasts in the last branch.
 */
package com.dalmetro.boxstormmobile.network

import android.content.Context
import android.content.Intent
import android.os.Handler
import androidx.core.content.ContextCompat
import com.dalmetro.boxstormmobile.LoginActivity
import com.dalmetro.boxstormmobile.R
import com.dalmetro.boxstormmobile.dalmetro_objects.APIError
import com.dalmetro.boxstormmobile.util.GsonUtil
import com.dalmetro.boxstormmobile.util.ToastUtil
import java.util.Timer
import java.util.TimerTask
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.Response
import okhttp3.internal.http.RealResponseBody

class PendingUpdateInterceptor(
    val context: Context
): Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        // Read before sending, because the header is removed from the request that actually goes
        // out.
        val successMsg = request.header("Success-Message")

        var response = chain.proceed(
            chain.request().newBuilder()
                .removeHeader("Success-Message")
                .build()
        )

        when(response.code()) {
            200 -> {
                // Show the success message passed with the request, if any
                Handler(context.mainLooper).post {
                    successMsg?.let {
                        ToastUtil.showShort(context, it)
                    }
                }
            }

            503 -> {
                Handler(context.mainLooper).post {
                    val msg = context.getString(R.string.bx_server_unavailable)
                    ToastUtil.showLong(context, msg)
                }

                // The replacement body lets callers parse this outage as an ordinary APIError
                // instead of reading the server's own 503 body.
                val body = RealResponseBody.create(
                    MediaType.parse("application/json; charset=utf-8"),
                    "{\"errorObject\":\"ERROR\",\"errorCode\":\"DALMETRO_SERVERS_UNAVAILABLE\",\"errorMessage\":\"Dalmetro Servers Unavailable\",\"errorObjectValue\":1,\"errorCodeValue\":1}"
                )

                response = response.newBuilder()
                    .body(body)
                    .build()
            }

            else -> {
                // A missing body gives 0, and an unknown length (-1) skips parsing entirely.
                val contentLength = response.body()?.contentLength() ?: 0L

                if (contentLength >= 0) {
                    // peekBody copies up to contentLength bytes without consuming the body, so the
                    // caller can still read the response.
                    val contentString = response.peekBody(contentLength).string()

                    try {
                        // If the body does not parse as an APIError, a blank one carrying the
                        // unavailable message is used instead.
                        val apiError: APIError = try {
                            GsonUtil.deserializeObject(
                                contentString,
                                APIError::class.java
                            )
                        } catch (e: Exception) {
                            APIError().apply {
                                errorMessage = context.getString(R.string.bx_server_unavailable)
                            }
                        }

                        if (PendingUpdateInterceptorHelper.showToast) {
                            Handler(context.mainLooper).post {
                                val errorValue = apiError.errorCodeValue

                                // The message is rewritten inside the posted block, so it is
                                // changed only just before the toast shows; code 203 gets no
                                // toast.
                                if(errorValue == 408) {
                                    apiError.errorMessage = context.getString(R.string.invalid_username_or_password)
                                }

                                if(errorValue != 203) ToastUtil.showDalmetroAPIError(context, apiError)
                            }
                        }

                        when(apiError.errorCodeValue) {
                            407 -> {
                                launchLoginActivity()
                            }
                        }

                    } catch (e: Exception) {
                        // Reached only if something after parsing throws; the raw body text is
                        // shown as-is.
                        Handler(context.mainLooper).post {
                            ToastUtil.showLong(context, contentString)
                        }
                    }
                }
            }
        }

        return response
    }

    private fun launchLoginActivity() {
        // Starts the login activity 5000 ms later on a Timer thread rather than on the
        // interceptor's thread.
        Timer().schedule(object: TimerTask() {
            override fun run() {
                val intent = Intent(context, LoginActivity::class.java)

                // NEW_TASK is required to start an activity from a non-activity context, and
                // CLEAR_TOP removes activities above an existing login screen.
                intent.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
                )

                ContextCompat.startActivity(
                    context,
                    intent,
                    null
                )
            }
        }, 5000
        )
    }
}
