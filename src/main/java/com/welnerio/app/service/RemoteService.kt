/*
 * An Android service that hosts the core and hands the app a binder that implements
 * IRemoteInterface. Core results and events go back on a background scope through remoteCall and
 * eventListener. Starting records the time and moves the service to the foreground with an ongoing
 * notification, which later params refresh while it runs.
 */
package com.welnerio.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Binder
import android.os.IBinder
import app.fenreno.DelegatingHandler
import com.welnerio.app.core.Core
import com.welnerio.app.service.models.NotificationParams
import functions.UnaryCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Runs the core beside the app and answers it through its binder. */
class RemoteService : android.app.Service() {
    private val scope = CoroutineScope(Dispatchers.Default)

    /**
     * Volatile because binder calls may arrive on different threads; 0 means not started.
     */
    @Volatile
    private var runTime = 0L

    @Volatile
    private var params: NotificationParams? = null

    @Volatile
    var crashlytics = false
        private set

    private val binder = object : Binder(), IRemoteInterface {
        override fun invokeAction(data: String?, callback: ICallbackInterface) {
            // launch returns at once, so the core's callback does not wait for remoteCall.
            Core.invokeAction(data, DelegatingHandler(UnaryCallback { result ->
                scope.launch { remoteCall(result as String?, callback) }
            }, 21))
        }

        override fun setEventListener(listener: IEventInterface?) {
            // A null listener clears the core's listener; otherwise events are wrapped the same
            // way as action results.
            Core.setEventListener(listener?.let {
                DelegatingHandler(UnaryCallback { event -> scope.launch { eventListener(event as String?, it) } }, 21)
            })
        }

        override fun updateNotificationParams(params: NotificationParams) {
            this@RemoteService.params = params
            // The notification is refreshed only after a start; before that, the params wait for
            // startService.
            if (runTime != 0L) {
                notificationManager().notify(NOTIFICATION_ID, notification())
            }
        }

        override fun setCrashlytics(enable: Boolean) {
            crashlytics = enable
        }

        override fun startService(): Long {
            // The start time also acts as the running flag that updateNotificationParams and
            // getRunTime read.
            runTime = System.currentTimeMillis()
            // Builds the notification from whatever params are set, possibly none yet.
            startForeground(NOTIFICATION_ID, notification())
            return runTime
        }

        override fun getRunTime(): Long = runTime
    }

    override fun onBind(intent: Intent): IBinder = binder

    private fun notificationManager() = getSystemService(NOTIFICATION_SERVICE) as NotificationManager

    /** Titled with the profile's name, with an action labelled to stop. */
    private fun notification(): Notification {
        // Creating a channel that already exists does not recreate it, so each build may call
        // this.
        notificationManager().createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "Service", NotificationManager.IMPORTANCE_LOW)
        )
        // With no params yet, the title and the action label are null.
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(params?.currentProfileName)
            .addAction(Notification.Action.Builder(null as Icon?, params?.stopText, null).build())
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "service"
    }
}
