/*
 * Holds a shared flag: when false, PendingUpdateInterceptor shows no error toasts.
 */
package com.dalmetro.boxstormmobile.network

object PendingUpdateInterceptorHelper {
    var showToast = true
}
