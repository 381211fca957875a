/*
 * Holds the process-wide application reference and a debug logger; reading application before it
 * is set throws.
 */
package com.welnerio.app.common

import android.app.Application
import android.util.Log

object GlobalState {
    lateinit var application: Application

    fun log(text: String) {
        Log.d("GlobalState", text)
    }
}
