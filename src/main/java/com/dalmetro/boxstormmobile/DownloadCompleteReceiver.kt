/*
 * Broadcast receiver that opens a downloaded file in an app that handles its MIME type, shows an
 * alert if no app can, then unregisters the activity's downloadCompleteReceiver. The incoming
 * intent is not read; the download ID comes from the constructor.
 */
package com.dalmetro.boxstormmobile

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

internal class DownloadCompleteReceiver(
    private val manager: DownloadManager?,
    private val downloadId: Long,
    private val activity: SalesOrderShowActivity
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // With a null manager both uri and mimeType are null, so the view intent carries no data.
        val uri = manager?.getUriForDownloadedFile(downloadId)
        val mimeType = manager?.getMimeTypeForDownloadedFile(downloadId)
        val i = Intent(Intent.ACTION_VIEW)
        i.setDataAndType(uri, mimeType)
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        // Read permission lets the receiving app open the content URI that DownloadManager
        // returns.
        i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        try {
            activity.startActivity(i)
        } catch (e: Exception) {
            // Reached when startActivity throws, for example when no app can open the file; the
            // single button only dismisses the dialog.
            val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
            builder.setTitle(R.string.unable_to_open_file)
            builder.setMessage(R.string.no_application)
            builder.setPositiveButton(
                R.string.generic_simple_confirmation
            ) { _: DialogInterface?, _: Int -> }
            val d = builder.create()
            d.show()
        }
        // Runs after both the opened path and the failed path.
        activity.unregisterReceiver(activity.downloadCompleteReceiver)
    }
}
