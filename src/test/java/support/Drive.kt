package support

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.welnerio.app.service.RemoteService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the test thread, idling the main looper, where Android answers, until it ends. */
fun <T> drive(seconds: Int = 10, block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.Default).async { block() }
    val deadline = System.currentTimeMillis() + seconds * 1000L
    while (!job.isCompleted) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(2)
    }
    return job.getCompleted()
}

/** Hands Robolectric the remote service's binder, as Android would on a bind. */
fun bindRemoteService() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).setComponentNameAndServiceForBindService(
        ComponentName(app, RemoteService::class.java),
        Robolectric.setupService(RemoteService::class.java).onBind(Intent()),
    )
}
