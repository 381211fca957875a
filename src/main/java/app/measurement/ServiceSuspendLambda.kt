/*
 * A suspend lambda that picks one of nine bodies by id and casts holder, target, argument and its
 * invocation parameter to the types that body expects. The bodies register a measurement source,
 * run work against a ready service state on the IO dispatcher, and bridge broadcasts, window
 * layout changes and file changes into producer channels. Others switch a service event listener
 * on or off for a method call, relay a channel flow, and read or update a data store. Callers must
 * pass objects that match the chosen id, or the casts throw ClassCastException. Unless a branch
 * returns early, invoke returns Unit.
 */
package app.measurement

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.view.InputEvent
import androidx.core.util.Consumer
import androidx.datastore.core.Data
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Final
import androidx.datastore.core.Message
import androidx.datastore.core.MulticastFileObserver
import androidx.datastore.core.ReadException
import androidx.datastore.core.UnInitialized
import androidx.window.layout.WindowInfoTrackerImpl
import androidx.window.layout.WindowLayoutInfo
import com.welnerio.app.Service
import com.welnerio.app.common.ServiceDelegate
import com.welnerio.app.plugins.ServicePlugin
import com.welnerio.app.service.models.NotificationParams
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File
import java.util.concurrent.Executor
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.DisposableHandle
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@OptIn(InternalCoroutinesApi::class)
class ServiceSuspendLambda(
    val holder: Any?,
    val target: Any?,
    val argument: Any?,
    val id: Int) : suspend (Any?) -> Any? {

    /**
     * The parameter is a ProducerScope for branches 2, 6 and the else branch, a CoroutineScope for
     * 5 and 8, and a FlowCollector for 7; branches 0, 1, 3 and 4 ignore it.
     */
    override suspend fun invoke(it: Any?): Any? {
        when(id) {
            // The result of registerSource is discarded, so this branch yields Unit.
            0 -> (holder as MeasurementManagerImpl).measurementManager.registerSource(
                target as Uri,
                argument as InputEvent?
            )
            1 -> {
                // Suspends until serviceState holds a non-null pair and uses only that first one;
                // a null first component throws with the second component as the message.
                val state = (target as ServiceDelegate).serviceState.filterNotNull().first()
                val value = state.first ?: throw Exception(state.second)
                val params = argument as NotificationParams
                // A null result from the IO-side call counts as failure and throws the same
                // message as a missing service value.
                return withContext(Dispatchers.IO) {
                    dispatchNotification(value, params)
                } ?: throw Exception(state.second)
            }
            2 -> {
                val scope = it as ProducerScope<Intent>
                val context = argument as Context

                // The target lambda fills in the filter before registration, so the receiver only
                // sees what the caller configured.
                val filter = IntentFilter()
                (target as (IntentFilter) -> Unit).invoke(filter)

                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        // trySend never suspends, which onReceive cannot do; if the channel
                        // refuses the intent, it is dropped.
                        scope.trySend(intent)
                    }
                }

                // From API 33 the receiver is registered as not exported; older versions use the
                // two-argument overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
                } else {
                    context.registerReceiver(receiver, filter)
                }

                // Keeps the producer suspended until the channel closes, then unregisters so the
                // receiver does not outlive the flow.
                scope.awaitClose {
                    context.unregisterReceiver(receiver)
                }
            }
            3 -> {
                val state = (target as ServiceDelegate).serviceState.filterNotNull().first()
                val value = state.first ?: throw Exception(state.second)
                // Same readiness check as branch 1, but the ready value goes to an arbitrary
                // block; a null block result also throws.
                val block = argument as suspend (Any) -> Any?
                return withContext(Dispatchers.IO) {
                    block(value)
                } ?: throw Exception(state.second)
            }
            4 -> {
                val call = holder as MethodCall
                val result = argument as MethodChannel.Result
                // A null argument counts as false; a non-Boolean argument fails the cast.
                val enable = call.arguments as Boolean? ?: false
                // Both arms yield setEventListener's Result, and both outcomes go through
                // result.success: an empty string on success, the error message on failure, so the
                // Flutter side never receives an error callback.
                when (enable) {
                    true -> {
                        val plugin = target as ServicePlugin
                        Service.setEventListener { event -> plugin.handleServiceEvent(event) }
                    }
                    false -> Service.setEventListener(null)
                }.onSuccess {
                    result.success("")
                }.onFailure { error ->
                    result.success(error.message)
                }
            }
            5 -> {
                val flow = argument as ChannelFlow<Any?>
                // Runs the upstream in a producer coroutine and relays its channel to the collector.
                (target as FlowCollector<Any?>).emitAll(flow.produceImpl(it as CoroutineScope))
            }
            6 -> {
                val scope = it as ProducerScope<WindowLayoutInfo>
                val tracker = target as WindowInfoTrackerImpl

                val listener = Consumer { info: WindowLayoutInfo -> scope.trySend(info) }
                // This executor runs each callback on the thread that delivers it, with no
                // handoff.
                tracker.windowBackend.registerLayoutChangeCallback(
                    argument as Activity,
                    Executor { command -> command.run() },
                    listener
                )
                scope.awaitClose {
                    tracker.windowBackend.unregisterLayoutChangeCallback(listener)
                }
            }
            7 -> {
                val collector = it as FlowCollector<Any?>
                val dataStore = argument as DataStoreImpl<Any?>
                // The first read runs in the store's own coroutine context without taking the
                // lock.
                val startState = withContext(dataStore.scope.coroutineContext) {
                    dataStore.readDataAndUpdateCache(requireLock = false)
                }
                // Final ends collection without emitting, and UnInitialized or ReadException
                // throws before anything is emitted.
                when (startState) {
                    is Data -> collector.emit(startState.value)
                    is UnInitialized -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    is ReadException -> throw startState.readException
                    is Final -> return Unit
                }
                // Follows the cached state after the first value until the store is closed.
                collector.emitAll(
                    dataStore.inMemoryCache.flow
                        .onStart { dataStore.incrementCollector() }
                        .takeWhile { state -> state !is Final }
                        .dropWhile { state -> state is Data && state.version <= startState.version }
                        .map { state -> (state as Data).value }
                        .onCompletion { dataStore.decrementCollector() }
                )
            }
            8 -> {
                val dataStore = target as DataStoreImpl<Any?>
                val ack = CompletableDeferred<Any?>()
                // The state snapshot goes into the message before it is queued.
                val currentState = dataStore.inMemoryCache.currentState
                val message = Message.Update(
                    argument as suspend (Any?) -> Any?,
                    ack,
                    currentState,
                    (it as CoroutineScope).coroutineContext
                )

                val writeActor = dataStore.writeActor
                // A closed queue rethrows its close cause, or ClosedSendChannelException if it
                // closed without one; any other refusal fails the check below with
                // IllegalStateException.
                val sendResult = writeActor.messageQueue.trySend(message)
                if (sendResult.isClosed) {
                    throw sendResult.exceptionOrNull() ?: ClosedSendChannelException("Channel was closed normally")
                }
                check(sendResult.isSuccess)
                // The first pending message starts the consumer.
                if (writeActor.remainingMessages.getAndIncrement() == 0) {
                    // Example: with 0 pending the counter becomes 1 and a consumer is launched;
                    // with 2 pending it becomes 3 and no new consumer starts.
                    writeActor.scope.launch { writeActor.consumeMessages() }
                }

                // Returns whatever value or exception the ack is completed with.
                return ack.await()
            }
            else -> {
                val scope = it as ProducerScope<Unit>
                val file = argument as File
                // Only events whose name equals this file's name are forwarded; other files in the
                // same directory are ignored, and trySendBlocking blocks the observer thread until
                // the channel accepts.
                val observer = { fileName: String? ->
                    if (fileName == file.name) {
                        scope.trySendBlocking(Unit)
                    }
                }

                // A file without a parent throws here; the canonical path lets different spellings
                // of one directory share an entry.
                val parent = file.parentFile!!
                val key = parent.canonicalFile.path
                // One observer per directory, shared by all listeners of that directory.
                synchronized(MulticastFileObserver.LOCK) {
                    val entry = MulticastFileObserver.fileObservers.getOrPut(key) { MulticastFileObserver(key) }
                    entry.delegates.add(observer)
                    // Watching starts only when the first delegate joins, and stops below when the
                    // last one leaves.
                    if (entry.delegates.size == 1) {
                        entry.startWatching()
                    }
                }
                val disposeListener = DisposableHandle {
                    synchronized(MulticastFileObserver.LOCK) {
                        val entry = MulticastFileObserver.fileObservers[key]
                        if (entry != null) {
                            entry.delegates.remove(observer)
                            if (entry.delegates.isEmpty()) {
                                MulticastFileObserver.fileObservers.remove(key)
                                entry.stopWatching()
                            }
                        }
                    }
                }

                // One signal is sent at once, so collectors get an initial emission before any
                // change.
                scope.send(Unit)
                scope.awaitClose { disposeListener.dispose() }
            }
        }
        return Unit
    }
}
