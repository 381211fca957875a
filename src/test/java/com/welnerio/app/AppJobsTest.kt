/*
 * Runs the app's plugin and service jobs under Robolectric with the main application, a remote
 * service bound before each test and packages installed in the shadow package manager. Results are
 * read through answer, which hands a method-channel result to the job and returns what it is
 * answered with; drive runs coroutines from plain tests. The service, the shared runStateFlow and
 * the event listener are global, so several tests set runStateFlow themselves before checking what
 * a job reports.
 */
package com.welnerio.app

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.service.quicksettings.Tile
import app.channel.ChannelBridge
import app.measurement.CoroutineBlock
import app.measurement.ServiceSuspendLambda
import app.measurement.StateCollector
import app.plugin.packageNameCoroutine
import app.plugin.packageNameCoroutineService
import app.plugin.pluginChinaPackageFetch
import app.plugin.pluginPackageFetch
import app.plugin.startServiceCheck
import app.plugin.startServiceRunTime
import channel.ResultCallback
import chunking.Chunks
import com.welnerio.app.common.ServiceDelegate
import com.welnerio.app.models.AppState
import com.welnerio.app.plugins.AppPlugin
import com.welnerio.app.plugins.ServicePlugin
import com.welnerio.app.service.IRemoteInterface
import com.welnerio.app.service.fetchAll
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import support.answer
import support.bindRemoteService
import support.drive
import support.fake
import support.remoteService
import support.within

@RunWith(RobolectricTestRunner::class)
@Config(application = MainApplication::class)
class AppJobsTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun bind() = bindRemoteService()

    /**
     * Installs a package with the given label and flags, so listing and label lookups have
     * something to find.
     */
    private fun install(name: String, label: String, flags: Int = 0) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        applicationInfo = ApplicationInfo().also { it.packageName = name; it.nonLocalizedLabel = label; it.flags = flags }
    })

    @Test
    fun vpnOptionsAreAskedOfTheChannelAndAFailedAnswerIsNull() = within {
        val answers = listOf<(MethodChannel.Result) -> Unit>({ it.success("{\"mtu\":1500}") }, { it.error("E", "no", null) }, { it.notImplemented() })
        val methods = mutableListOf<String>()
        // Selector 1 asks the channel for getVpnOptions; a success string is passed on, while an
        // error or a notImplemented answer gives null.
        val options = answers.map { reply -> StateCollector(ChannelBridge { method, _, result -> methods += method; reply(result!!) }, 1).invoke(this) }
        assertEquals(listOf("{\"mtu\":1500}", null, null), options)
        assertEquals(List(3) { "getVpnOptions" }, methods)
    }

    @Test
    fun tileFollowsTheRunStateWhileListening() {
        val tile = Robolectric.setupService(TileService::class.java)
        val qsTile = tile.qsTile
        drive { Service.startService() }
        tile.onStartListening()
        // START, set by starting the service, makes the tile active.
        drive { while (qsTile.state != Tile.STATE_ACTIVE) delay(5) }
        State.runStateFlow.value = RunState.PENDING
        drive { while (qsTile.state != Tile.STATE_INACTIVE) delay(5) }
        // After listening stops, state changes no longer reach the tile, so after the 100 ms sleep
        // it is still inactive even though the state is START.
        tile.onStopListening()
        State.runStateFlow.value = RunState.START
        Thread.sleep(100)
        assertEquals(Tile.STATE_INACTIVE, qsTile.state)
    }

    @Test
    fun vpnPrepareCallbackRunsOnce() = within {
        var runs = 0
        val plugin = AppPlugin().apply { vpnPrepareCallback = { runs++ } }
        // The callback is cleared after its first run, so the second invocation finds nothing to
        // run.
        repeat(2) { StateCollector(plugin, 3).invoke(this) }
        assertEquals(1, runs)
        assertNull(plugin.vpnPrepareCallback)
    }

    @Test
    fun packageLabelIsAnsweredAndAMissingNameAnswersEmpty() = within {
        install("org.example.notes", "Notes")
        assertEquals("Notes", answer { packageNameCoroutine(MethodCall("getLabel", mapOf("packageName" to "org.example.notes")), it) })
        // A call without packageName answers an empty string instead of failing.
        assertEquals("", answer { packageNameCoroutine(MethodCall("getLabel", emptyMap<String, Any>()), it) })
    }

    @Test
    fun actionLargerThanAChunkIsAnsweredWhole() {
        // Two whole chunks plus one character, so the action spans three chunks and must be
        // reassembled in order.
        val action = "a".repeat(Chunks.CHUNK_SIZE) + "b".repeat(Chunks.CHUNK_SIZE) + "c"
        assertEquals(action, drive { answer { packageNameCoroutineService(MethodCall("invokeAction", action), it) } })
    }

    @Test
    fun installedPackagesAreListedWithLabelsAndTheirChineseOnes() = within {
        install("org.example.notes", "Notes")
        // The second package is flagged as system and has a non-Latin label.
        install("org.example.notebook", "记事本", ApplicationInfo.FLAG_SYSTEM)
        val packages = JSONArray(answer { pluginPackageFetch(it, AppPlugin()) } as String)
        val byName = (0 until packages.length()).map { packages.getJSONObject(it) }.associateBy { it.getString("packageName") }
        assertEquals(listOf("Notes", false), byName.getValue("org.example.notes").let { listOf(it.getString("label"), it.getBoolean("system")) })
        assertEquals(listOf("记事本", true), byName.getValue("org.example.notebook").let { listOf(it.getString("label"), it.getBoolean("system")) })
        // Here the notebook package is the only one listed by the China fetch.
        assertEquals("[\"org.example.notebook\"]", answer { pluginChinaPackageFetch(it, AppPlugin()) })
    }

    @Test
    fun runTimeIsReadFromTheStartedService() {
        val started = drive { Service.startService() }
        // The run time answered equals the value startService returned.
        assertEquals(started, drive { answer { startServiceRunTime(it) } })
        assertEquals(RunState.START, State.runStateFlow.value)
    }

    @Test
    fun startCheckIsTrueOnlyWhenTheServiceStartsInTime() {
        State.runStateFlow.value = RunState.STOP
        // From STOP the service starts in time and the check answers true; with PENDING it answers
        // false.
        assertEquals(true, drive { answer { startServiceCheck(it) } })
        State.runStateFlow.value = RunState.PENDING
        assertEquals(false, drive { answer { startServiceCheck(it) } })
        State.runStateFlow.value = RunState.STOP
        val reports = mutableListOf<Any?>()
        // The callback records true and then throws; the check then reports false to the same
        // callback, giving true followed by false.
        drive { startServiceCheck(ResultCallback { reports += it; check(it == false) }) }
        assertEquals(listOf(true, false), reports)
    }

    @Test
    fun serviceEventsReachTheChannelWholeUntilTheListenerIsDisabled() {
        val events = mutableListOf<Any?>()
        val plugin = ServicePlugin { method, arguments, _ -> events.add(listOf(method, arguments)) }
        val calls = mutableListOf<String>()
        // One character more than a chunk, so the event must arrive reassembled.
        val event = "e".repeat(Chunks.CHUNK_SIZE + 1)
        drive {
            ServiceSuspendLambda(MethodCall("setEventListener", true), plugin, fake<MethodChannel.Result>(calls), 4).invoke(null)
            answer { packageNameCoroutineService(MethodCall("invokeAction", event), it) }
            // Waits for the first event before disabling the listener.
            while (events.isEmpty()) delay(5)
            ServiceSuspendLambda(MethodCall("setEventListener", null), plugin, fake<MethodChannel.Result>(calls), 4).invoke(null)
            // This action is invoked after the listener is disabled, and the 100 ms delay gives it
            // time to show up if it were still forwarded.
            answer { packageNameCoroutineService(MethodCall("invokeAction", "late"), it) }
            delay(100)
        }
        assertEquals(listOf(listOf("event", event)), events)
        // Each setEventListener call answers success with no value.
        assertEquals(listOf("success[]", "success[]"), calls)
    }

    @Test
    fun appStateUpdatesTheRunningServicesNotificationAndCrashlytics() {
        val calls = mutableListOf<String>()
        drive {
            Service.startService()
            // Selector 3 applies the app state to the running service: the title and one stop
            // action reach the notification, and the crashlytics flag is set.
            CoroutineBlock(AppState("Home", "Stop", false, true), fake<MethodChannel.Result>(calls), 3).invoke(null)
        }
        val shown: Notification = shadowOf(remoteService.getSystemService(NotificationManager::class.java)).allNotifications.last()
        assertEquals("Home", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Stop", shown.actions.single().title)
        assertTrue(remoteService.crashlytics)
        assertEquals(listOf("success[]"), calls)
    }

    @Test
    fun refusedBindFailsCallsWithItsReason() {
        val missing = ComponentName(app, "org.example.Missing")
        // The component is declared unbindable, so the bind attempt is refused.
        shadowOf(app).declareComponentUnbindable(missing)
        val delegate = ServiceDelegate(Intent().setComponent(missing)).apply { bind() }
        val block: suspend (IRemoteInterface) -> Any? = { it.getRunTime() }
        // Running a block against the refused binding fails with the bind message.
        val failure = drive { runCatching { ServiceSuspendLambda(null, delegate, block, 3).invoke(null) }.exceptionOrNull() }
        assertEquals("Bind service failed", failure!!.message)
        // The service state carries no binder and the same message.
        assertEquals(Pair(null, "Bind service failed"), drive { delegate.serviceState.filterNotNull().first() })
    }

    @Test
    fun fetchAllWaitsForEverySourceAndGivesTheNewestValues() = within {
        val seen = mutableListOf<List<Any?>>()
        coroutineScope {
            // Nothing is produced until both sources have emitted; the first flow emits 1 and 2 at
            // once, so when the delayed flow emits, the newest first value is already 2.
            fetchAll(arrayOf(flowOf(1, 2), flow { delay(50); emit("x"); delay(50); emit("y") }), { seen += it.toList() }, FlowCollector { })
        }
        assertEquals(listOf(listOf(2, "x"), listOf(2, "y")), seen)
    }
}
