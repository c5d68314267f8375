/*
 * Gathers small Android UI helpers for hiding the soft keyboard, building yes/no dialogs and
 * making spinner adapters. The keyboard helpers find the activity's focused view and ask the input
 * method service to hide the keyboard for its window. The dialog builders return created but
 * unshown dialogs, so callers must call show() themselves. The adapter builders return null when
 * the context is null.
 */
package com.melravex.interfaceutil

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import androidx.fragment.app.Fragment

object InterfaceUtil {

    /**
     * A null fragment, or one not attached to an activity, gives a null activity, which the
     * overload below treats as a no-op.
     */
    fun hideKeyboard(fragment: Fragment?) = hideKeyboard(fragment?.activity)

    fun hideKeyboard(activity: Activity?) {
        // If nothing has focus, this is null and a null window token is passed on.
        activity?.currentFocus.apply {
            (activity
                ?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?)
                ?.hideSoftInputFromWindow(
                    this?.windowToken,
                    InputMethodManager.HIDE_NOT_ALWAYS
                )
        }
    }

    fun confirmationDialog(
        context: Context?,
        title: String,
        message: String,
        confirm: String,
        cancel: String,
        handler: DialogInterface.OnClickListener
    ): AlertDialog {
        val builder = AlertDialog.Builder(context)
        builder.apply {
            setTitle(title)
            setMessage(message)
            setPositiveButton(confirm, handler)
            // The empty listener gives the cancel button no action beyond the dialog's default
            // dismissal.
            setNegativeButton(cancel) { _, _ -> }
        }
        return builder.create()
    }

    /**
     * Works like confirmationDialog but builds the AppCompat dialog type and requires a non-null
     * context.
     */
    fun appCompatConfirmationDialog(
        context: Context,
        title: String,
        message: String,
        confirm: String,
        cancel: String,
        handler: DialogInterface.OnClickListener
    ): androidx.appcompat.app.AlertDialog {
        val builder = androidx.appcompat.app.AlertDialog.Builder(context)
            .apply {
                setTitle(title)
                setMessage(message)
                setPositiveButton(confirm, handler)
                setNegativeButton(cancel) { _, _ -> }
            }
        return builder.create()
    }

    /**
     * A null list becomes an empty list, so the adapter starts with no items.
     */
    fun <T> makeDropDownAdapter(context: Context?, list: List<T>?) =
        context?.let {
            ArrayAdapter(
                it,
                R.layout.spinner_item,
                list ?: ArrayList<T>()
            ).apply { setDropDownViewResource(R.layout.spinner_item) }
        }

    /**
     * layoutResource sets only the closed spinner view, and the dropdown rows still use
     * R.layout.spinner_item.
     */
    fun <T> makeDropDownAdapter(context: Context?, layoutResource: Int, list: List<T>?) =
        context?.let {
            ArrayAdapter(
                it,
                layoutResource,
                list ?: ArrayList<T>()
            ).apply { setDropDownViewResource(R.layout.spinner_item) }
        }
}
