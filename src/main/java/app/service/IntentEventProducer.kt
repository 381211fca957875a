/*
 * Turns a service binding into (binder, reason) pairs sent to a flow, and holds the binding for as
 * long as the flow is collected.
 */
package app.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/** Kind 2 binds the service and sends each connection as (binder, reason) until the flow closes. */
class IntentEventProducer(val context: Context, val intent: Intent, val kind: Int) :
    suspend (ProducerScope<Pair<IBinder?, String>>) -> Unit {
    override suspend fun invoke(scope: ProducerScope<Pair<IBinder?, String>>) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                // trySend never suspends, which suits these callbacks since they cannot suspend;
                // an empty reason marks a live connection.
                scope.trySend(Pair(service, ""))
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                scope.trySend(Pair(null, "Service disconnected"))
            }
        }
        // A failed bind still reports a null binder, together with its reason.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            scope.trySend(Pair(null, "Bind service failed"))
        }
        // Suspends until the flow closes, then unbinds the connection.
        scope.awaitClose { context.unbindService(connection) }
    }
}
