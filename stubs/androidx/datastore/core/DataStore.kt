// Stand-in for the data store's core: the served library keeps these members private. Values are
// read and written through the given functions, one update at a time through the write actor.
package androidx.datastore.core

import android.os.FileObserver
import app.actor.MessageActor
import app.datastore.MigrationApi
import app.measurement.CoroutineBlock
import app.measurement.ServiceSuspendLambda
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.completeWith
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext

sealed class State

object UnInitialized : State()

class Data(val value: Any?, val version: Int) : State()

class ReadException(val readException: Throwable) : State()

class Final(val cause: Throwable) : State()

sealed class Message {
    class Update(
        val transform: suspend (Any?) -> Any?,
        val ack: CompletableDeferred<Any?>,
        val lastState: State,
        val callerContext: CoroutineContext,
    ) : Message()
}

class DataStoreImpl<T>(
    private val read: suspend () -> T,
    private val write: suspend (T) -> Unit,
    val scope: CoroutineScope,
) : MigrationApi {
    class InMemoryCache {
        val flow = MutableStateFlow<State>(UnInitialized)
        val currentState: State get() = flow.value
    }

    val inMemoryCache = InMemoryCache()
    private val collectors = AtomicInteger()

    val writeActor = MessageActor(scope, { error: Throwable? ->
        inMemoryCache.flow.value = Final(error ?: CancellationException("DataStore scope ended"))
    }, CoroutineBlock(this, 11))

    fun incrementCollector() {
        collectors.incrementAndGet()
    }

    fun decrementCollector() {
        collectors.decrementAndGet()
    }

    /**
     * Reads the stored value unless the cache holds data or the store has ended. One process owns
     * the value here, so there is no file lock for [requireLock] to take.
     */
    suspend fun readDataAndUpdateCache(requireLock: Boolean): State {
        val current = inMemoryCache.currentState
        if (current is Data || current is Final) return current
        val state = try {
            Data(read(), 0)
        } catch (e: Throwable) {
            ReadException(e)
        }
        inMemoryCache.flow.value = state
        return state
    }

    @Suppress("UNCHECKED_CAST")
    suspend fun handleUpdate(update: Message.Update) {
        update.ack.completeWith(runCatching {
            when (val state = readDataAndUpdateCache(true)) {
                is Data -> {
                    val value = withContext(update.callerContext) { CoroutineBlock(update.transform, state).invoke(null) }
                    // Writes even when the transform returns an equal value, whereas DataStore
                    // skips the write in that case.
                    write(value as T)
                    inMemoryCache.flow.value = Data(value, state.version + 1)
                    value
                }
                is ReadException -> throw state.readException
                is Final -> throw state.cause
                UnInitialized -> error("Nothing read yet")
            }
        })
    }

    override suspend fun updateData(transform: suspend (Any?) -> Any?): Any? =
        coroutineScope { ServiceSuspendLambda(null, this@DataStoreImpl, transform, 8).invoke(this) }
}

/** One observer per folder: each delegate is given the name of every file that changes in it. */
class MulticastFileObserver(path: String) : FileObserver(path) {
    val delegates = CopyOnWriteArrayList<(String?) -> Unit>()

    override fun onEvent(event: Int, path: String?) {
        delegates.forEach { it(path) }
    }

    companion object {
        val LOCK = Any()
        val fileObservers = mutableMapOf<String, MulticastFileObserver>()
    }
}
