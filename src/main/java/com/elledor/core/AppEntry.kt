package com.elledor.core

import android.content.Context
import android.content.Intent

object AppEntry {
    /** This app's start: the leanback launcher activity, else the launcher one, else the package. */
    fun intent(context: Context): Intent = context.packageManager.run {
        getLeanbackLaunchIntentForPackage(context.packageName)
            ?: getLaunchIntentForPackage(context.packageName)
    } ?: Intent(Intent.ACTION_MAIN).setPackage(context.packageName)
}
