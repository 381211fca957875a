/*
 * Tests DelegatingHandler, a single class whose constructors accept many unrelated delegates plus
 * an int selector, and whose behaviour follows the delegate it was built around: camera frames and
 * image readers, method-channel results, future completers, a database schema, list layout bounds,
 * broadcasts, connectivity, WebView boundaries, window insets, device quirks and more. Most tests
 * pass selector 0 and check what reaches the delegate through fake, whose lambda answers by method
 * name and whose calls list, per the assertions, holds each method name with its arguments in
 * brackets. The tests share only the Robolectric application context.
 */
package app.fenreno

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Insets
import android.graphics.Rect
import android.media.Image
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.util.Size
import android.view.WindowInsets
import android.widget.FrameLayout
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.profileinstaller.ProfileInstallReceiver
import camera.DeviceQuirk
import camera.ImageAvailableListener
import camera.Tags
import com.google.android.gms.internal.mlkit_vision_barcode.zzra
import com.google.android.gms.internal.mlkit_vision_barcode.zzrb
import common.CameraImage
import common.ImageReaderSource
import common.SettableImage
import eventstore.EventSchema
import functions.UnaryCallback
import futures.ChainedFuture
import imageinfo.BasicImageInfo
import imagemeta.ImageInfoHolder
import insets.WindowInsetsData
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.nio.ByteBuffer
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit.SECONDS
import org.chromium.support_lib_boundary.StaticsBoundaryInterface
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import providers.InstanceProvider
import recycler.ItemLayoutParams
import recycler.ListLayoutManager
import support.fake

@RunWith(RobolectricTestRunner::class)
class DelegatingHandlerTest {
    private val context = RuntimeEnvironment.getApplication()

    /**
     * Builds a camera frame answering width and height and, for any other call, an image-info
     * holder with empty tags and the given timestamp; calls records what was invoked on it.
     */
    private fun frame(width: Int, height: Int, timestamp: Long, calls: MutableList<String> = mutableListOf()) =
        fake<CameraImage>(calls) {
            when (it) {
                "getWidth" -> width
                "getHeight" -> height
                else -> ImageInfoHolder(BasicImageInfo(null, Tags.EMPTY, timestamp))
            }
        }

    @Test
    fun imageReaderWrapsFramesWithTheirSizeAndTimestampAndPassesTheRestThrough() {
        val calls = mutableListOf<String>()
        // Two frames then null, so a third acquire checks that the reader passes a null image
        // through instead of wrapping it.
        val frames = ArrayDeque(listOf(frame(640, 480, 7L), frame(320, 240, 9L), null))
        val reader = DelegatingHandler(fake<ImageReaderSource>(calls) {
            when (it) {
                "acquireLatestImage", "acquireNextImage" -> frames.removeFirst()
                "getWidth" -> 640
                "getHeight" -> 480
                "getFormat" -> 35
                "getMaxImages" -> 4
                else -> null
            }
        }, 0)

        // Each acquired frame comes back wrapped as a SettableImage with the frame's own size and
        // timestamp; the second frame's 320 by 240 differs from the reader's 640 by 480.
        val latest = reader.acquireLatestImage() as SettableImage
        val next = reader.acquireNextImage() as SettableImage
        assertEquals(listOf<Any>(640, 480, 7L), listOf(latest.width, latest.height, latest.info.timestamp))
        assertEquals(listOf<Any>(320, 240, 9L), listOf(next.width, next.height, next.info.timestamp))
        assertSame(Tags.EMPTY, next.info.info.tags)
        assertNull(reader.acquireNextImage())
        assertEquals(listOf(640, 480, 35, 4), listOf(reader.width, reader.height, reader.format, reader.maxImages))
        // surface has no case in the fake, so the else branch answers null and the reader passes
        // it on.
        assertNull(reader.surface)
        reader.close()
        reader.release()
        // close and release must be forwarded in that order as the last two calls.
        assertEquals(listOf("close", "release"), calls.takeLast(2))
    }

    @Test
    fun imageAvailableReachesTheListenerAsTheProxyingReader() {
        var relay: ImageAvailableListener? = null
        // The source only captures the relay listener the wrapper installs, so the test can fire
        // it by hand.
        val reader = DelegatingHandler(object : ImageReaderSource by fake() {
            override fun setOnImageAvailableListener(listener: ImageAvailableListener, executor: Executor) {
                relay = listener
            }
        }, 0)
        val told = mutableListOf<ImageReaderSource>()
        // Runnable::run runs the listener inline, so told is filled before the next line checks
        // it.
        reader.setOnImageAvailableListener({ told += it }, Runnable::run)
        relay!!.onImageAvailable(fake())
        // The listener must receive the wrapping reader, not the source the event came from.
        assertSame(reader, told.single())
    }

    @Test
    fun imagePlaneGivesStridesAndBuffer() {
        val buffer = ByteBuffer.allocate(8)
        val plane = DelegatingHandler(object : Image.Plane() {
            override fun getRowStride() = 64
            override fun getPixelStride() = 2
            override fun getBuffer() = buffer
        }, 0)
        assertEquals(listOf(64, 2), listOf(plane.rowStride, plane.pixelStride))
        assertSame(buffer, plane.buffer)
    }

    @Test
    fun databaseResultSinkAnswersSuccessAndSqliteError() {
        val calls = mutableListOf<String>()
        val sink = DelegatingHandler(fake<MethodChannel.Result>(calls), 0)
        sink.deliverResult(listOf(1, 2))
        sink.reportSqliteError("row", "no such table")
        // reportSqliteError puts the fixed code sqlite_error first, the message second and the row
        // as the details.
        assertEquals(listOf("success[[1, 2]]", "error[sqlite_error, no such table, row]"), calls)
    }

    @Test
    fun futureCompleterIsAttachedOnce() {
        val chain = ChainedFuture()
        val resolver = DelegatingHandler(chain, 0)
        // getFuture hands its completer to the resolver, which stores it in chain.completer and
        // tags the future's text with the chain.
        val future = CallbackToFutureAdapter.getFuture<Any?>(resolver)
        assertTrue(future.toString().contains("FutureChain[$chain]"))
        chain.completer.set("done")
        assertEquals("done", future.get(10, SECONDS))
        // Reusing the resolver for a second future fails that future with IllegalStateException,
        // while the first keeps its value.
        val second = assertThrows(ExecutionException::class.java) { CallbackToFutureAdapter.getFuture<Any?>(resolver).get(10, SECONDS) }
        assertEquals("The result can only set once!", (second.cause as IllegalStateException).message)
        assertEquals("done", future.get())
    }

    @Test
    fun eventStoreSchemaHasAnEventsTableThatAnUpgradeRecreates() {
        // The provider answers the application context and get builds the events schema on it.
        val schema = DelegatingHandler(InstanceProvider { context }, 0).get() as EventSchema
        val db = schema.writableDatabase
        db.execSQL("INSERT INTO events (payload, timestamp) VALUES (?, ?)", arrayOf("a", 1L))
        db.execSQL("INSERT INTO events (payload, timestamp) VALUES (?, ?)", arrayOf("b", 2L))
        db.rawQuery("SELECT COUNT(*) FROM events", null).use { it.moveToFirst(); assertEquals(2, it.getInt(0)) }
        // After the upgrade from 1 to 2 the table is still queryable but holds no rows, which is
        // what recreating it gives.
        schema.onUpgrade(db, 1, 2)
        db.rawQuery("SELECT COUNT(*) FROM events", null).use { it.moveToFirst(); assertEquals(0, it.getInt(0)) }
        schema.close()
    }

    @Test
    fun failedFutureClosesTheImageAndRethrowsWhatCloseThrows() {
        val calls = mutableListOf<String>()
        // Failing the future calls close on the frame and nothing else.
        DelegatingHandler(frame(1, 1, 0, calls), 0).onFailure(RuntimeException())
        assertEquals(listOf("close"), calls)
        val broken = object : CameraImage by frame(1, 1, 0) {
            override fun close() = throw IOException("busy")
        }
        // When close itself throws, onFailure lets that IOException out instead of swallowing it.
        assertThrows(IOException::class.java) { DelegatingHandler(broken, 0).onFailure(RuntimeException()) }
    }

    @Test
    fun listBoundsCountDecorationAndMargins() {
        // Top padding 12 and bottom padding 16.
        val list = FrameLayout(context).apply { setPadding(0, 12, 0, 16) }
        repeat(2) { index ->
            val child = FrameLayout(context)
            list.addView(child)
            // Each child is 100 high with decoration insets 8 and margins 4 above and below;
            // layout params are set after addView.
            child.layoutParams = ItemLayoutParams(10, 100).apply { decorInsets.set(0, 8, 0, 8); setMargins(0, 4, 0, 4) }
            // Child 0 spans 100 to 200 and child 1 spans 200 to 300.
            child.layout(0, 100 * (index + 1), 10, 100 * (index + 2))
        }
        val bounds = DelegatingHandler(ListLayoutManager(list).apply { height = 800 }, 0)
        // count reads 12 here, equal to the top padding, and the scroll range 784 is height 800
        // less bottom padding 16.
        assertEquals(12, bounds.count)
        assertEquals(784, bounds.scrollRange)
        // Offsets widen the child by decoration and margin: 100 - 8 - 4 = 88 on top and 200 + 8 +
        // 4 = 212 below; child 1 gives 188 and 312 the same way.
        assertEquals(listOf(88, 212), listOf(bounds.getTopOffset(bounds.getChildAt(0)), bounds.getBottomOffset(bounds.getChildAt(0))))
        assertEquals(listOf(188, 312), listOf(bounds.getTopOffset(bounds.getChildAt(1)), bounds.getBottomOffset(bounds.getChildAt(1))))
    }

    @Test
    fun cameraPermissionOutcomesMapOntoTheResult() {
        val calls = mutableListOf<String>()
        val permission = DelegatingHandler(fake<MethodChannel.Result>(calls), 0)
        // Null means granted, the denied code answers false, the pending code becomes an error
        // with its own code and message, and any other string a generic error.
        listOf(null, "MOBILE_SCANNER_CAMERA_PERMISSION_DENIED", "MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", "other")
            .forEach(permission::onResult)
        assertEquals(listOf(
            "success[true]",
            "success[false]",
            "error[MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING, Another request is ongoing and multiple requests cannot be handled at once., null]",
            "error[MOBILE_SCANNER_GENERIC_ERROR, An unknown error occurred., null]",
        ), calls)
        val forwarded = mutableListOf<Any?>()
        // Selector 21 wraps a plain callback instead, which gets the raw code unchanged.
        DelegatingHandler(UnaryCallback { forwarded += it }, 21).onResult("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED")
        assertEquals(listOf("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED"), forwarded)
    }

    @Test
    fun profileInstallResultCodeReachesTheBroadcast() {
        val receiver = object : ProfileInstallReceiver() {
            // setResultCode on the wrapped receiver sets the ordered broadcast's result code; the
            // IOException argument does not stop it.
            override fun onReceive(context: Context, intent: Intent) = DelegatingHandler(this, 0).setResultCode(7, IOException())
        }
        context.registerReceiver(receiver, IntentFilter("profile.install"), Context.RECEIVER_NOT_EXPORTED)
        var code = 0
        context.sendOrderedBroadcast(Intent("profile.install"), null, object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                code = resultCode
            }
        }, null, 0, null, null)
        // Ordered broadcasts are delivered on the main looper, so it must be idled before the
        // final receiver's code is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(7, code)
    }

    @Test
    fun connectivityCheckNamesTheActiveNetworksTransportsAndNothingElseIsServed() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        // The active network reports Wi-Fi and VPN, added in that order.
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, capabilities)
        val calls = mutableListOf<String>()
        val checker = DelegatingHandler(common.ConnectivityChecker(manager), 0)
        checker.onMethodCall(MethodCall("check", null), fake(calls))
        checker.onMethodCall(MethodCall("listen", null), fake(calls))
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance())
        checker.onMethodCall(MethodCall("check", null), fake(calls))
        // check lists the transport names in order, listen is answered notImplemented, and a
        // network with no transports gives a single none.
        assertEquals(listOf("success[[wifi, vpn]]", "notImplemented", "success[[none]]"), calls)
    }

    @Test
    fun resolutionHandlersCompareHashAndPrintByTheirValues() {
        // Built from a size, a crop rectangle and a rotation; equality and hash code follow all
        // three values.
        val first = DelegatingHandler(Size(640, 480), Rect(0, 0, 640, 480), 90)
        val same = DelegatingHandler(Size(640, 480), Rect(0, 0, 640, 480), 90)
        assertEquals(first, first)
        assertEquals(first, same)
        assertEquals(first.hashCode(), same.hashCode())
        // Only the rotation differs, 90 versus 0, and that alone makes them unequal.
        assertNotEquals(first, DelegatingHandler(Size(640, 480), Rect(0, 0, 640, 480), 0))
        assertTrue(first.toString().contains("640x480") && first.toString().contains("90"))
        // The list-wrapping form does not compare by value: two wrappers around equal empty lists
        // stay unequal.
        assertNotEquals(DelegatingHandler(listOf<Any>()), DelegatingHandler(listOf<Any>()))
    }

    @Test
    fun webViewProviderPassesFeaturesAndCastsWhatCrossesTheBoundary() {
        // A plain InvocationHandler crosses the boundary; the provider must turn it into a
        // StaticsBoundaryInterface.
        val statics = InvocationHandler { _, method, _ -> "statics." + method.name }
        val provider = DelegatingHandler(fake<WebViewProviderFactoryBoundaryInterface> {
            when (it) {
                "getSupportedFeatures" -> arrayOf("VISUAL_STATE_CALLBACK", "OFF_SCREEN_PRERASTER")
                "getStatics" -> statics
                else -> null
            }
        }, 0)
        assertEquals(listOf("VISUAL_STATE_CALLBACK", "OFF_SCREEN_PRERASTER"), provider.supportedFeatures.toList())
        val cast: StaticsBoundaryInterface = provider.statics
        // toString on the typed statics reaches the handler, which answers with the method name.
        assertEquals("statics.toString", cast.toString())
        // A null converter from the boundary stays null instead of failing the cast.
        assertNull(provider.webkitToCompatConverter)
    }

    @Test
    fun coordinatorKeepsNewInsetsAndRelaysOutOnlyWhenTheyChange() {
        val layout = CoordinatorLayout(context)
        val top = WindowInsetsData(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build())
        val handler = DelegatingHandler(layout, 0)
        // The insets are returned unchanged and kept as the layout's last insets.
        assertSame(top, handler.applyWindowInsets(layout, top))
        assertSame(top, layout.lastInsets)
        // Non-empty top insets turn on the status bar background, allow drawing and ask for a
        // layout.
        assertTrue(layout.drawStatusBarBackground && !layout.willNotDraw() && layout.isLayoutRequested)

        // Measuring and laying out clears the pending layout request, so the next step can show
        // whether a new one is made.
        layout.measure(0, 0)
        layout.layout(0, 0, 10, 10)
        // A new object with the same insets counts as no change, so no layout is requested.
        handler.applyWindowInsets(layout, WindowInsetsData(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build()))
        assertFalse(layout.isLayoutRequested)

        // Empty insets switch the status bar background off, stop drawing and request layout
        // again.
        handler.applyWindowInsets(layout, WindowInsetsData(WindowInsets.Builder().build()))
        assertTrue(!layout.drawStatusBarBackground && layout.willNotDraw() && layout.isLayoutRequested)
    }

    @Test
    fun barcodeLoggingEventNamesTheThinClientAndItsOptions() {
        val options = zzrb()
        val event = DelegatingHandler(options, 0).zza().event
        // The logging event must name the thin client type and hold the very same options object.
        assertEquals(zzra.TYPE_THIN, event.clientType)
        assertSame(options, event.details!!.options)
    }

    open class Flash : DeviceQuirk
    class TorchFlash : Flash()
    class Crop : DeviceQuirk

    @Test
    fun deviceQuirksAreFoundByClass() {
        val flash = Flash()
        val torch = TorchFlash()
        // TorchFlash comes before Flash, so a find that matched subclasses would return torch
        // first.
        val source = mutableListOf(torch, Crop(), flash)
        val quirks = DelegatingHandler(source as List<*>)
        // Clearing the source afterwards shows the handler keeps its own copy.
        source.clear()
        assertTrue(quirks.contains(Flash::class.java))
        assertFalse(quirks.contains(String::class.java))
        // find matches the exact class: torch is skipped as a subclass, and no quirk is exactly
        // DeviceQuirk, so that lookup is null.
        assertSame(flash, quirks.find(Flash::class.java))
        assertNull(quirks.find(DeviceQuirk::class.java))
        // findAll matches subclasses too, in list order.
        assertEquals(listOf(torch, flash), quirks.findAll(Flash::class.java))
        assertEquals(emptyList<Any>(), quirks.findAll(String::class.java))
        // Simple names are joined with a spaced bar in list order; an empty list gives an empty
        // string.
        assertEquals("TorchFlash | Crop | Flash", DelegatingHandler.joinSimpleNames(quirks))
        assertEquals("", DelegatingHandler.joinSimpleNames(DelegatingHandler(emptyList<Any>())))
    }

    @Test
    fun componentsFromASetAreAllKept() {
        val components = DelegatingHandler(setOf(ComponentEntry(Flash()), ComponentEntry(Crop())))
        // Entries of different classes must both survive as map keys, giving size 2.
        assertEquals(2, (components.delegate as Map<*, *>).size)
    }

    @Test
    fun dtmfKeysAreDigitsHashAndStar() {
        // Digits, hash and star are all keys.
        assertEquals("0123456789#*".map { true }, "0123456789#*".map { DelegatingHandler.isDtmfKey(it.code) })
        // Slash and colon sit just before 0 and just after 9 in ASCII, so they check the edges of
        // the digit range; a letter, plus and space are rejected.
        assertEquals("/:A+ ".map { false }, "/:A+ ".map { DelegatingHandler.isDtmfKey(it.code) })
    }
}
