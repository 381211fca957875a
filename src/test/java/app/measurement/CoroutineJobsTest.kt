/*
 * Tests the coroutine glue in this package: a measurement manager that turns suspend client calls
 * into futures, CoroutineBlock and ServiceSuspendLambda bodies picked by an int selector, and a
 * DataStoreImpl whose reads, updates, data flow and write actor they drive. within runs a test
 * body as a coroutine and drive does the same from a plain test; flows are collected with take or
 * first so each test ends. Stores come from the store helper, built around an in-memory reader and
 * a list that records every write.
 */
package app.measurement

import android.app.Activity
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.view.InputEvent
import android.view.MotionEvent
import androidx.datastore.core.Data
import androidx.datastore.core.DataStoreImpl
import androidx.datastore.core.MulticastFileObserver
import androidx.window.layout.WindowBackend
import androidx.window.layout.WindowInfoTrackerImpl
import androidx.window.layout.WindowLayoutInfo
import app.actor.MessageActor
import app.channels.SendResult
import app.flow.ChannelFlowSource
import app.measurement.api.MeasurementClient
import app.target.CollectTarget
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit.SECONDS
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import support.drive
import support.within

@RunWith(RobolectricTestRunner::class)
class CoroutineJobsTest {
    /**
     * Records each call in order, so the test can check both what reached the client and in which
     * sequence.
     */
    private class Client : MeasurementClient {
        val calls = mutableListOf<Any?>()
        override suspend fun fetch() = 1.also { calls += "fetch" }
        override suspend fun registerTrigger(trigger: Uri) { calls += trigger }
        override suspend fun registerSource(attributionSource: Uri, event: InputEvent?) { calls.add(listOf(attributionSource, event)) }
    }

    @Test
    fun measurementStatusTriggerAndSourcesReachTheClient() {
        val client = Client()
        val manager = MeasurementManagerImpl(client)
        val uri = Uri.parse("https://example.org/trigger")
        val event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 2f, 0)
        // The status future resolves to what fetch returns, 1.
        assertEquals(1, manager.measurementApiStatus.get(10, SECONDS))
        assertEquals(Unit, manager.registerTrigger(uri).get(10, SECONDS))
        manager.registerSource(uri, event).get(10, SECONDS)
        // A null input event is passed through as null.
        manager.registerSource(uri, null).get(10, SECONDS)
        assertEquals(listOf("fetch", uri, listOf(uri, event), listOf(uri, null)), client.calls)
    }

    @Test
    fun blocksPassOnTheirCapturedValues() = within {
        val append: suspend (Any?) -> Any? = { "${it}b" }
        // Selector 2 applies the captured function to the captured "a" and ignores the
        // invocation's own argument.
        assertEquals("ab", CoroutineBlock(append, "a", 2).invoke("ignored"))
        val seen = mutableListOf<Any?>()
        CoroutineBlock(flowOf(1, 2), CollectTarget { seen += it }, 5).invoke(null)
        assertEquals(listOf<Any?>(1, 2), seen)
        // Selector 6 relays a source into the enclosing channel producer and selector 7 into a
        // flow collector; both must keep the order 1, 2.
        assertEquals(listOf<Any?>(1, 2), channelFlow<Any?> { CoroutineBlock(ChannelFlowSource(flowOf(1, 2)), 6).invoke(this) }.toList())
        assertEquals(listOf<Any?>(1, 2), flow<Any?> { CoroutineBlock(ChannelFlowSource(flowOf(1, 2)), 7).invoke(this) }.toList())
        // Selector 8 emits the invocation argument into the captured collector.
        assertEquals(listOf<Any?>(3), flow<Any?> { CoroutineBlock(this, 8).invoke(3) }.toList())
    }

    @Test
    fun sendOnAClosedChannelGivesClosedWithItsCause() = within {
        val channel = Channel<Any?>(1)
        // With room in the buffer of 1 the send succeeds and its holder is Unit.
        assertEquals(Unit, (CoroutineBlock(channel, 4).invoke(null) as SendResult).holder)
        channel.close(IOException("gone"))
        // After closing with a cause, the send gives a Closed result carrying that cause instead
        // of throwing.
        val closed = (CoroutineBlock(channel, 4).invoke(null) as SendResult).holder as SendResult.Closed
        assertEquals("gone", closed.cause!!.message)
    }

    /**
     * The reader returns "a" by default; every written value is appended to written.
     */
    private fun store(scope: CoroutineScope, written: MutableList<Any?> = mutableListOf(), read: suspend () -> Any? = { "a" }) =
        DataStoreImpl(read, { value: Any? -> written += value }, scope)

    @Test
    fun updatesAreTransformedInTurnWrittenAndVersioned() = within {
        val written = mutableListOf<Any?>()
        val store = store(CoroutineScope(Dispatchers.Default), written)
        // Three concurrent updates each append their index to the current value; because they are
        // applied in turn, each result is one character longer than the last, so sorting by length
        // recovers the write order.
        val updates = List(3) { i -> async(Dispatchers.Default) { store.updateData { "$it$i" } } }.map { it.await() }
        assertEquals(written.last(), (store.inMemoryCache.currentState as Data).value)
        // Three writes give version 3 on the cached data.
        assertEquals(3, (store.inMemoryCache.currentState as Data).version)
        assertEquals(written, updates.sortedBy { (it as String).length })
        // The write actor's pending count is back to 0 once all updates are done.
        assertEquals(0, store.writeActor.remainingMessages.count.get())
    }

    @Test
    fun migrationsRunInOrderInOneUpdate() = within {
        val written = mutableListOf<Any?>()
        val store = store(CoroutineScope(Dispatchers.Default), written)
        val migrations = listOf<suspend (Any?) -> Any?>({ "${it}b" }, { "${it}c" })
        // Both migrations run within one update, so a single value is written: "a" becomes "ab",
        // then "abc".
        CoroutineBlock(migrations, 9).invoke(store)
        assertEquals(listOf<Any?>("abc"), written)
    }

    @Test
    fun drainingWithNothingPendingFails() = within {
        val actor = MessageActor(CoroutineScope(Job()), { }, { })
        // Draining an actor with no queued message throws IllegalStateException.
        assertTrue(runCatching { actor.consumeMessages() }.exceptionOrNull() is IllegalStateException)
    }

    /**
     * Selector 7 emits the store's data into the flow.
     */
    private fun data(store: DataStoreImpl<Any?>): Flow<Any?> = flow { ServiceSuspendLambda(null, null, store, 7).invoke(this) }

    @Test
    fun dataFollowsUpdatesWithoutRepeatsAndEndsWithTheStore() = within {
        val scope = CoroutineScope(Job())
        val store = store(scope)
        val values = async(Dispatchers.Default) { data(store).take(3).toList() }
        // Waiting for a subscriber makes sure the updates below reach the collector instead of
        // passing before it attaches.
        while (store.inMemoryCache.flow.subscriptionCount.value == 0) yield()
        store.updateData { "b" }
        store.updateData { "c" }
        // The first value is the initial read, then each update once.
        assertEquals(listOf<Any?>("a", "b", "c"), values.await())
        scope.cancel()
        // Once the store's scope is cancelled, both collecting data and updating fail with
        // CancellationException.
        assertTrue(runCatching { data(store).toList() }.exceptionOrNull() is CancellationException)
        assertTrue(runCatching { store.updateData { "d" } }.exceptionOrNull() is CancellationException)
    }

    @Test
    fun failedReadFailsTheDataAndTheUpdate() = within {
        val store = store(CoroutineScope(Job())) { throw IOException("unreadable") }
        // A failing read fails both the first data value and any update with the read's
        // IOException.
        assertTrue(runCatching { data(store).first() }.exceptionOrNull() is IOException)
        assertTrue(runCatching { store.updateData { "b" } }.exceptionOrNull() is IOException)
    }

    @Test
    fun broadcastsReachTheFlowUntilItCloses() {
        val context = RuntimeEnvironment.getApplication()
        val filter: (IntentFilter) -> Unit = { it.addAction("app.PING") }
        val received = drive {
            val intents = callbackFlow<Intent> { ServiceSuspendLambda(null, filter, context, 2).invoke(this) }
            coroutineScope {
                val first = async { intents.take(2).toList() }
                // The broadcasts are only sent after the receiver is registered, so none is lost.
                while (org.robolectric.Shadows.shadowOf(context).registeredReceivers.isEmpty()) yield()
                context.sendBroadcast(Intent("app.PING").putExtra("n", 1))
                // The OTHER action does not match the filter and must not appear, so the two
                // values are 1 then 2.
                context.sendBroadcast(Intent("app.OTHER"))
                context.sendBroadcast(Intent("app.PING").putExtra("n", 2))
                first.await()
            }
        }
        assertEquals(listOf(1, 2), received.map { it.getIntExtra("n", 0) })
        // When take(2) ends the flow, its receiver must be unregistered.
        assertTrue(org.robolectric.Shadows.shadowOf(context).registeredReceivers.isEmpty())
    }

    @Suppress("UNCHECKED_CAST")
    @OptIn(InternalCoroutinesApi::class)
    @Test
    fun channelFlowIsRelayedToTheCollector() = within {
        val upstream = channelFlow<Any?> { send(1); send(2) } as ChannelFlow<Any?>
        // Selector 5 relays a ChannelFlow into the captured collector inside the given scope.
        assertEquals(listOf<Any?>(1, 2), flow<Any?> { coroutineScope { ServiceSuspendLambda(null, this@flow, upstream, 5).invoke(this) } }.toList())
    }

    @Test
    fun windowLayoutComesFromTheBackendWithNoFoldingFeatures() = within {
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        val tracker = WindowInfoTrackerImpl(WindowBackend())
        val info: WindowLayoutInfo = callbackFlow<WindowLayoutInfo> { ServiceSuspendLambda(null, tracker, activity, 6).invoke(this) }.first()
        // A plain activity has no folding features.
        assertEquals(emptyList<Any>(), info.displayFeatures)
    }

    @Test
    fun fileChangesInAFolderSignalItsListenersThroughOneObserver() = within {
        val folder = Files.createTempDirectory("store").toFile()
        val watched = File(folder, "settings.pb")
        val changes = { file: File -> callbackFlow<Unit> { ServiceSuspendLambda(null, null, file, 9).invoke(this) } }
        val signals = Channel<String>(Channel.UNLIMITED)
        // Two files in the same folder, each collected on its own coroutine, which sends the
        // file's name on each signal.
        val listeners = listOf(watched, File(folder, "other.pb")).map { file ->
            launch(Dispatchers.Default) { changes(file).collect { signals.send(file.name) } }
        }
        // Each listener signals once on start, before any write.
        assertEquals(setOf("settings.pb", "other.pb"), setOf(signals.receive(), signals.receive()))
        val key = folder.canonicalPath
        // Both listeners share one observer keyed by the folder's canonical path; waiting for two
        // delegates ensures both are attached before the write.
        while (MulticastFileObserver.fileObservers[key]?.delegates?.size != 2) yield()
        watched.writeText("x")
        // Writing settings.pb signals only its own listener.
        assertEquals("settings.pb", signals.receive())
        listeners.forEach { it.cancel() }
        listeners.forEach { it.join() }
        // Cancelling both listeners removes the shared observer for the folder.
        assertFalse(MulticastFileObserver.fileObservers.containsKey(key))
        assertNotEquals("other.pb", signals.tryReceive().getOrNull())
    }
}
