/*
 * Checks whether the app holds the runtime permissions that scanning needs, comparing
 * ContextCompat.checkSelfPermission results with PERMISSION_GRANTED. hasScanPermission combines
 * both private checks, so it covers camera, write storage and read storage, the same three named
 * in scanPermissions.
 */
package com.dalmetro.boxstormmobile.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

object PermissionUtil {
    
    /**
     * These are the permissions scanning depends on, and hasScanPermission checks each of these
     * three.
     */
    val scanPermissions = arrayOf(
        Manifest.permission.CAMERA,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE
    )
    
    private fun hasCameraPermission(context: Context): Boolean {
        return (
            ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        ) &&
        ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    fun hasStoragePermissions(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }
    
    fun hasScanPermission(context: Context) = hasCameraPermission(context) && hasStoragePermissions(context)
    
}
