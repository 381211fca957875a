/*
 * Helpers for running the app's callback and coroutine code under Robolectric, whose main looper
 * runs only when the test idles it. drive runs the work on a background dispatcher and pumps that
 * looper in the meantime. answer turns a callback into a suspended value, and fake builds
 * interface proxies that record each call.
 */
package support

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import channel.ResultCallback
import com.welnerio.app.service.RemoteService
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.lang.reflect.Proxy
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the test thread, idling the main looper, where Android answers, until it ends. */
fun <T> drive(seconds: Int = 10, block: suspend () -> T): T {
    // The work runs off the test thread, because the loop below must keep idling the main looper
    // that this work waits on.
    val job = CoroutineScope(Dispatchers.Default).async { block() }
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!job.isCompleted) {
        // The default of 10 s sets a deadline 10,000 ms ahead, and passing it throws
        // IllegalStateException.
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    // If the block failed, this rethrows its exception.
    return job.getCompleted()
}

/** The one remote service of the app's process: the app binds it once and keeps it. */
val remoteService: RemoteService by lazy { Robolectric.setupService(RemoteService::class.java) }

/** Runs [block] under a timeout, so a broken job fails instead of hanging. */
fun <T> within(block: suspend CoroutineScope.() -> T): T = runBlocking { withTimeout(10_000, block) }

/** Hands Robolectric the remote service's binder, as Android would on a bind. */
fun bindRemoteService() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, RemoteService::class.java), remoteService.onBind(Intent()))
}

/** What a plugin call reports to its callback. */
suspend fun answer(call: suspend (ResultCallback) -> Unit): Any? {
    val answer = CompletableDeferred<Any?>()
    // Only the first report counts: a later complete returns false and is dropped.
    call(ResultCallback { answer.complete(it) })
    return answer.await()
}

/** A fake of interface [T]: each call is recorded as its name and arguments, and [answer] gives the result. */
inline fun <reified T> fake(calls: MutableList<String> = mutableListOf(), crossinline answer: (String) -> Any? = { null }): T =
    Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
        calls += method.name + (args?.toList() ?: "")
        // A call send("a", 2) is recorded as send[a, 2], and a call without arguments as its bare
        // name. answer sees only the method name.
        answer(method.name)
    } as T
