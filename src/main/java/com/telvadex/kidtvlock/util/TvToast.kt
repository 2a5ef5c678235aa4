/*
 * Shows a toast whose view is the inflated toast_tv layout, with the message written into
 * toast_text. The resource-id overload resolves the string and then delegates, and the application
 * context keeps the toast from holding a caller's activity.
 */
package com.telvadex.kidtvlock.util

import android.content.Context
import android.view.LayoutInflater
import android.widget.TextView
import android.widget.Toast

import com.telvadex.kidtvlock.R

object TvToast {

    fun show(context: Context, messageResId: Int, duration: Int = Toast.LENGTH_SHORT) {
        show(context, context.getString(messageResId), duration)
    }

    fun show(context: Context, message: CharSequence, duration: Int = Toast.LENGTH_SHORT) {
        val appContext = context.applicationContext
        val toast = Toast.makeText(appContext, message, duration)
        // The layout is inflated with no parent, so the toast supplies its own placement.
        val view = LayoutInflater.from(appContext).inflate(R.layout.toast_tv, null)
        view.findViewById<TextView>(R.id.toast_text).text = message
        toast.view = view
        toast.show()
    }
}
