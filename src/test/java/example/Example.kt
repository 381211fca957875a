/*
 * Registers the remote service's binder and installs one package, then runs four plugin entry
 * points inside drive and prints what each reports to its callback. The setup comes first, so any
 * binds and package queries made during the calls can find them.
 */
package example

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import app.plugin.packageNameCoroutineService
import app.plugin.pluginPackageFetch
import app.plugin.startServiceCheck
import app.plugin.startServiceRunTime
import com.welnerio.app.MainApplication
import com.welnerio.app.plugins.AppPlugin
import io.flutter.plugin.common.MethodCall
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import support.answer
import support.bindRemoteService
import support.drive

/** Plays Android and the Flutter side around the app, and prints what the app answers. */
@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class Example {
    @Test
    fun run() {
        bindRemoteService()
        // ApplicationInfo.loadLabel returns nonLocalizedLabel when it is set, so the package is
        // labelled Notes without needing any resources.
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "org.example.notes"
            applicationInfo = ApplicationInfo().apply { packageName = "org.example.notes"; nonLocalizedLabel = "Notes" }
        })
        drive {
            val action = """{"method":"getVersion","id":"1"}"""
            // The call's arguments are the JSON string itself, not a map.
            println("action answer: " + answer { packageNameCoroutineService(MethodCall("invokeAction", action), it) })
            println("started: " + answer { startServiceCheck(it) })
            println("run time: " + answer { startServiceRunTime(it) })
            println("packages: " + answer { pluginPackageFetch(it, AppPlugin()) })
        }
    }
}
