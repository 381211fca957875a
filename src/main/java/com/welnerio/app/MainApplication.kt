/*
 * Records the application in GlobalState on creation, so lateinit readers find it already set.
 */
package com.welnerio.app

import android.app.Application
import com.welnerio.app.common.GlobalState

class MainApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        GlobalState.application = this
    }
}
