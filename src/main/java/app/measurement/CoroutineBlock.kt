/*
 * Runs one of several suspend bodies chosen by caseIndex, so a single function type can serve
 * different coroutine call sites. The constructors only store the receiver, the argument and the
 * case index. When the block is invoked, the chosen body casts those stored values, and sometimes
 * the invoke parameter, to the types it needs. The bodies cover registering a measurement trigger,
 * listening for service events, pushing app state to the service, sending on a channel, moving
 * values between flows, running migrations, applying DataStore updates, and draining an actor's
 * message queue.
 */
package app.measurement

import android.net.Uri
import androidx.datastore.core.Data
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.Message
import app.actor.MessageActor
import app.channels.SendResult
import app.datastore.MigrationApi
import app.events.EventTransform
import app.flow.ChannelFlowSource
import app.flow.OperatorFlow
import app.migration.MigrationRunner
import app.service.EventCollector
import app.service.IntentEventProducer
import app.target.CollectTarget
import com.welnerio.app.Service
import com.welnerio.app.common.GlobalState
import com.welnerio.app.common.ServiceDelegate
import com.welnerio.app.models.AppState
import com.welnerio.app.service.models.NotificationParams
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow

/**
 * Suspend block shared by several call sites; [caseIndex] selects which body runs.
 * [receiver] and [argument] are the values captured at construction, the invoke
 * parameter is the value handed in by the caller.
 */
class CoroutineBlock(
    private val receiver: Any?,
    private val argument: Any?,
    private val caseIndex: Int
) : suspend (Any?) -> Any? {

    /**
     * Leaves receiver null, so it only suits cases that never read receiver (1, 4, 6–9, 11 and the
     * fallback).
     */
    constructor(argument: Any?, caseIndex: Int) : this(null, argument, caseIndex)

    /**
     * Always selects case 10, so the block receives the value held by the Data.
     */
    constructor(block: suspend (Any?) -> Any?, data: Data) : this(block, data, 10)

    /**
     * The casts to generic types such as SendChannel<Any?> or Flow<Any?> cannot be checked at
     * runtime; a wrong caseIndex surfaces as a ClassCastException inside the chosen case.
     */
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(input: Any?): Any? {
        return when (caseIndex) {
            // Used by MeasurementManagerImpl.registerTrigger, where receiver is the manager and
            // argument is the trigger Uri.
            0 -> {
                (receiver as MeasurementManagerImpl).measurementManager.registerTrigger(argument as Uri)
                Unit
            }

            1 -> {
                val delegate = argument as ServiceDelegate
                // Any failure while listening for service events is ignored
                runCatching {
                    val application = GlobalState.application
                    val intent = delegate.intent
                    // Builds a callback flow over the application and the delegate's intent,
                    // passes it through the operator and transform, and hands each result to a
                    // collector bound to the delegate.
                    OperatorFlow(callbackFlow(IntentEventProducer(application, intent, 2)), EventTransform(4), 2)
                        .collect(EventCollector(delegate, 1))
                }
                Unit
            }

            // Ignores the invoke parameter and calls the captured function with the captured
            // argument.
            2 -> (receiver as suspend (Any?) -> Any?).invoke(argument)

            3 -> {
                val appState = receiver as AppState
                // The Flutter result is answered only after the notification params and the
                // crashlytics flag have both been applied.
                Service.updateNotificationParams(
                    NotificationParams(
                        appState.currentProfileName,
                        appState.stopText,
                        appState.onlyStatisticsProxy
                    )
                )
                Service.setCrashlytics(appState.crashlytics)
                (argument as MethodChannel.Result).success("")
                Unit
            }

            4 -> {
                val channel = argument as SendChannel<Any?>
                val result = runCatching { channel.send(Unit) }
                // A completed send yields SendResult(Unit); if send throws, for example on a
                // closed channel, the exception is wrapped in SendResult.Closed instead of
                // propagating.
                SendResult(if (result.isSuccess) Unit else SendResult.Closed(result.exceptionOrNull()))
            }

            5 -> {
                (receiver as Flow<Any?>).collect(EventCollector(argument as CollectTarget, 2))
                Unit
            }

            6 -> {
                (argument as ChannelFlowSource).collectTo(input as ProducerScope<Any?>)
                Unit
            }

            7 -> {
                ((argument as ChannelFlowSource).flow as Flow<Any?>).collect(input as FlowCollector<Any?>)
                Unit
            }

            8 -> {
                (argument as FlowCollector<Any?>).emit(input)
                Unit
            }

            9 -> {
                MigrationRunner.runMigrations(argument as List<Any?>, input as MigrationApi)
                Unit
            }

            // Reached through the (block, data) constructor, which passes Data.value rather than
            // the Data wrapper.
            10 -> (receiver as suspend (Any?) -> Any?).invoke((argument as Data).value)

            11 -> {
                (argument as DataStoreImpl<Any?>).handleUpdate(input as Message.Update)
                Unit
            }

            else -> {
                // Drains queued messages until the pending counter reaches zero
                val actor = argument as MessageActor
                // Draining with a zero count is treated as a broken precondition and throws
                // IllegalStateException.
                check(actor.remainingMessages.count.get() > 0)
                do {
                    // Checked before each receive, so a cancelled actor scope stops the drain
                    // between messages.
                    actor.scope.coroutineContext.ensureActive()
                    actor.consumeMessage(actor.messageQueue.receive())
                } while (actor.remainingMessages.count.decrementAndGet() != 0)
                Unit
            }
        }
    }
}
