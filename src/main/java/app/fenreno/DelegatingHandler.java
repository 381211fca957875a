/*
 * Wraps one object, delegate, and implements many unrelated callback and adapter interfaces, each
 * of which casts delegate to the type that interface needs and forwards the call. Which methods
 * are valid depends on what the constructor stored, so a caller must only use the methods that
 * match the delegate's runtime type; any other method throws ClassCastException. The kind field is
 * read only by onResult, equals, hashCode and toString; the specialised constructors set it
 * together with the delegate they build. Images that leave the image-reader methods pass through
 * wrapImage, and the device-quirk helpers expect delegate to be an ArrayList of DeviceQuirk.
 */
package app.fenreno;

import common.CameraImage;
import common.ConnectivityChecker;
import common.ImageReaderSource;
import common.ListenerRelay;
import common.ResolutionValue;
import common.SettableImage;

import emoji.EditTextHelper;

import camera.DeviceQuirk;
import camera.ImageAvailableListener;
import camera.ImagePlane;
import camera.Tags;

import imageinfo.BasicImageInfo;

import imagemeta.ImageInfoHolder;

import eventstore.EventSchema;

import recycler.BoundsCallback;
import recycler.ItemLayoutParams;
import recycler.ListLayoutManager;

import futures.ChainedFuture;
import futures.FutureListener;

import checks.Checks;

import factories.InstanceFactory;

import providers.InstanceProvider;

import boundary.BoundaryCasts;

import profiles.DiagnosticsListener;

import webview.ProviderFactory;

import dbresult.ResultSink;

import insets.InsetsImpl;
import insets.InsetsListener;
import insets.WindowInsetsData;

import coordinator.ChildParams;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import permissions.ResultCallback;

import functions.UnaryCallback;

import barcodeclient.ClientMode;

import android.content.Context;
import android.graphics.Rect;
import android.media.Image;
import android.net.ConnectivityManager;
import android.util.Size;
import android.view.Surface;
import android.view.View;
import android.widget.EditText;

import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.lifecycle.E_2;
import androidx.profileinstaller.ProfileInstallReceiver;

import com.google.android.gms.internal.mlkit_vision_barcode.zzra;
import com.google.android.gms.internal.mlkit_vision_barcode.zzrb;
import com.google.android.gms.internal.mlkit_vision_barcode.zzrd;
import com.google.android.gms.internal.mlkit_vision_barcode.zzrs;
import com.google.android.gms.internal.mlkit_vision_barcode.zzwe;
import com.google.android.gms.internal.mlkit_vision_barcode.zzwo;
import com.google.android.gms.internal.mlkit_vision_barcode.zzws;
import com.welnerio.app.core.InvokeInterface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

/**
 * Adapter whose behaviour depends on {@code kind}; {@code delegate} holds the wrapped object.
 */
public final class DelegatingHandler implements ImageReaderSource, FutureListener, ImagePlane,
        CallbackToFutureAdapter.Resolver, zzwo, InstanceFactory, DiagnosticsListener, BoundsCallback,
        ProviderFactory, ResultSink, InsetsListener, InvokeInterface, ResultCallback, MethodChannel.MethodCallHandler {
    /**
     * A null image gives null. Otherwise the image is wrapped with a Size taken from its own width
     * and height, empty Tags and the image's own timestamp, so a 640 by 480 image yields Size(640,
     * 480).
     */
    public static SettableImage wrapImage(CameraImage image) {
        if (image == null) {
            return null;
        }

        Tags imageInfo = Tags.EMPTY;
        return new SettableImage(image, new Size(image.getWidth(), image.getHeight()), new ImageInfoHolder(
                new BasicImageInfo(null,
                        imageInfo,
                        image.getInfo().getTimestamp())
        ));
    }


    @Override
    public CameraImage acquireLatestImage() {
        // The reader's image goes through wrapImage, so callers get a SettableImage, and a null
        // from the reader stays null.
        return wrapImage(((ImageReaderSource) delegate).acquireLatestImage());
    }

    @Override
    public int getRowStride() {
        // getRowStride, getPixelStride and getBuffer all need delegate to be an Image.Plane.
        return ((Image.Plane) delegate).getRowStride();
    }


    /**
     * Set only by the constructors. Most methods ignore it and depend on the delegate's type
     * alone.
     */
    public final int kind;
    /**
     * The wrapped object. Its runtime type must match the interface whose method is called.
     */
    public final Object delegate;

    /**
     * deliverResult and reportSqliteError both need delegate to be a MethodChannel.Result.
     */
    @Override
    public final void deliverResult(Object value) {
        ((MethodChannel.Result) delegate).success(value);
    }

    @Override
    public final void close() {
        ((ImageReaderSource) delegate).close();
    }

    @Override
    public final int getHeight() {
        return ((ImageReaderSource) delegate).getHeight();
    }

    @Override
    public final int getWidth() {
        return ((ImageReaderSource) delegate).getWidth();
    }

    @Override
    public final Surface getSurface() {
        return ((ImageReaderSource) delegate).getSurface();
    }

    @Override
    public final int getFormat() {
        return ((ImageReaderSource) delegate).getFormat();
    }

    @Override
    public final int getMaxImages() {
        return ((ImageReaderSource) delegate).getMaxImages();
    }

    @Override
    public final CameraImage acquireNextImage() {
        return wrapImage(((ImageReaderSource) delegate).acquireNextImage());
    }

    @Override
    public final void setOnImageAvailableListener(ImageAvailableListener listener, Executor executor) {
        ((ImageReaderSource) delegate).setOnImageAvailableListener(new ListenerRelay(3, this, listener), executor);
    }

    @Override
    public final Object attachCompleter(CallbackToFutureAdapter.Completer completer) {
        ChainedFuture chain = (ChainedFuture) delegate;
        // A chain accepts a completer only once. A second call fails here before the stored
        // completer can be replaced.
        Checks.checkState(chain.completer == null, "The result can only set once!");
        chain.completer = completer;
        // The returned string is only a label built from the chain's toString.
        return "FutureChain[" + chain + "]";
    }

    @Override
    public final Object get() {
        // Each call builds a new EventSchema from the Context that the wrapped provider supplies,
        // the schema's version constant and a fixed name.
        return new EventSchema((Context) ((InstanceProvider) delegate).get(),
                EventSchema.VERSION,
                "com.google.android.datatransport.events");
    }

    @Override
    public final int getPixelStride() {
        return ((Image.Plane) delegate).getPixelStride();
    }

    @Override
    public final ByteBuffer getBuffer() {
        return ((Image.Plane) delegate).getBuffer();
    }

    @Override
    public final void onSuccess(Object value) {
        Void result = (Void) value;
    }

    @Override
    public final void onFailure(Throwable error) {
        // When the future fails, the image held as delegate is closed. A failure while closing is
        // rethrown unchecked through sneakyThrow, because onFailure declares no checked
        // exceptions.
        try {
            ((CameraImage) delegate).close();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public final void reportSqliteError(Object value, String message) {
        ((MethodChannel.Result) delegate).error("sqlite_error", message, value);
    }

    @Override
    public final int getCount() {
        return ((ListLayoutManager) delegate).getTopPadding();
    }

    @Override
    public final View getChildAt(int index) {
        return ((ListLayoutManager) delegate).getChildAt(index);
    }

    @Override
    public final int getScrollRange() {
        // Height minus bottom padding. For example, a height of 800 with bottom padding 16 gives
        // 784.
        ListLayoutManager layoutManager = (ListLayoutManager) delegate;
        return layoutManager.height - layoutManager.getBottomPadding();
    }

    @Override
    public final void onResult(String errorCode) {
        // Kind 21 forwards the raw string. Every other kind treats delegate as a MethodChannel.Result and
        // maps permission outcomes onto it.
        switch (this.kind) {
            case 21:
                ((UnaryCallback) delegate).invoke(errorCode);
                return;
            default:
                MethodChannel.Result result = (MethodChannel.Result) delegate;
                // A null code counts as success and gives true.
                if (errorCode == null) {
                    result.success(Boolean.TRUE);
                } else if (errorCode.equals("MOBILE_SCANNER_CAMERA_PERMISSION_DENIED")) {
                    // A denial is still a success, with false, so the caller gets a boolean rather
                    // than an error.
                    result.success(Boolean.FALSE);
                } else if (errorCode.equals("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING")) {
                    // A request made while another is pending is reported as an error under that
                    // same code.
                    result.error("MOBILE_SCANNER_CAMERA_PERMISSION_REQUEST_PENDING", "Another request is ongoing and multiple requests cannot be handled at once.", null);
                } else {
                    // Any other non-null string becomes the generic error.
                    result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
                }
        }
    }

    @Override
    public final void setResultCode(int code, Object data) {
        if (code == 6 || code == 7 || code == 8) {
            Throwable error = (Throwable) data;
        }
        ((ProfileInstallReceiver) delegate).setResultCode(code);
    }

    @Override
    public final void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // Only the method name "check" is handled. Every other call is answered with
        // notImplemented.
        if (!"check".equals(call.method)) {
            result.notImplemented();
            return;
        }
        ConnectivityChecker checker = (ConnectivityChecker) delegate;
        ConnectivityManager connectivityManager = checker.connectivityManager;
        // Looks up the capabilities of the currently active network and sends back whatever
        // ConnectivityChecker.getCapabilities makes of them.
        result.success(ConnectivityChecker.getCapabilities(connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork())));
    }

    @Override
    public final boolean equals(Object obj) {
        switch (this.kind) {
            case 3:
                // Another kind-3 handler is compared by the value it holds, so equality stays
                // reflexive and symmetric.
                return ((ResolutionValue) delegate).equals(obj instanceof DelegatingHandler ? ((DelegatingHandler) obj).delegate : obj);
            default:
                // Other kinds keep identity equality from Object.
                return super.equals(obj);
        }
    }

    @Override
    public final int hashCode() {
        switch (this.kind) {
            case 3:
                // Uses the same ResolutionValue that equals compares, so kind-3 handlers that are
                // equal also hash equally.
                return ((ResolutionValue) delegate).hashCode();
            default:
                return super.hashCode();
        }
    }

    @Override
    public final String toString() {
        switch (this.kind) {
            case 3:
                // For kind 3 the text is the ResolutionValue's own, so a handler prints like the
                // value it holds.
                return ((ResolutionValue) delegate).toString();
            default:
                return super.toString();
        }
    }

    @Override
    public final void release() {
        ((ImageReaderSource) delegate).release();
    }

    @Override
    public final String[] getSupportedFeatures() {
        // getSupportedFeatures, getStatics and getWebkitToCompatConverter need delegate to be a
        // WebViewProviderFactoryBoundaryInterface.
        return ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures();
    }

    @Override
    public final StaticsBoundaryInterface getStatics() {
        // The factory's result goes through BoundaryCasts.castTo for the requested interface class
        // before the Java cast.
        return (StaticsBoundaryInterface) BoundaryCasts.castTo(StaticsBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics());
    }

    @Override
    public final WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        return (WebkitToCompatConverterBoundaryInterface) BoundaryCasts.castTo(WebkitToCompatConverterBoundaryInterface.class, ((WebViewProviderFactoryBoundaryInterface) delegate).getWebkitToCompatConverter());
    }

    @Override
    public final int getTopOffset(View view) {
        // Uses only the view's layout params, not delegate: top, minus the decoration inset, minus
        // the top margin. For example, top 100 with inset 8 and margin 4 gives 88.
        return (view.getTop() - ((ItemLayoutParams) view.getLayoutParams()).decorInsets.top) - ((ItemLayoutParams) view.getLayoutParams()).topMargin;
    }

    @Override
    public final int getBottomOffset(View view) {
        // Bottom plus the decoration inset plus the bottom margin. For example, bottom 300 with
        // inset 8 and margin 4 gives 312.
        return view.getBottom() + ((ItemLayoutParams) view.getLayoutParams()).decorInsets.bottom + ((ItemLayoutParams) view.getLayoutParams()).bottomMargin;
    }

    @Override
    public final WindowInsetsData applyWindowInsets(View view, WindowInsetsData insets) {
        InsetsImpl impl = insets.impl;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) delegate;
        // Insets equal to the last stored ones are returned at once, with no state change and no
        // relayout.
        if (!Objects.equals(coordinatorLayout.lastInsets, insets)) {
            coordinatorLayout.lastInsets = insets;
            boolean willNotDraw = true;
            // A status-bar background is drawn only when the top inset is positive. The layout
            // keeps drawing if that is the case or if it has a background; otherwise it is marked
            // as not drawing.
            boolean drawStatusBarBackground = insets.getTopInset() > 0;
            coordinatorLayout.drawStatusBarBackground = drawStatusBarBackground;
            if (drawStatusBarBackground || coordinatorLayout.getBackground() != null) {
                willNotDraw = false;
            }
            coordinatorLayout.setWillNotDraw(willNotDraw);
            if (!impl.isConsumed()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View child = coordinatorLayout.getChildAt(i);
                    if (child.getFitsSystemWindows() && ((ChildParams) child.getLayoutParams()).behavior != null && impl.isConsumed()) {
                        break;
                    }
                }
            }
            // Layout is requested only after new insets have been stored, so children lay out
            // against the new values.
            coordinatorLayout.requestLayout();
        }
        // The insets always go back unchanged. This method never consumes them.
        return insets;
    }

    @Override
    public final zzwe zza() {
        zzrd event = new zzrd();
        // The client type depends only on ClientMode.usesThickClient at the time of the call.
        zzra clientType = ClientMode.usesThickClient() ? zzra.TYPE_THICK : zzra.TYPE_THIN;
        // The delegate must be a zzrb. It is placed into a zzrs, whose built result is set on the
        // event before zzws.zzf produces the returned value.
        zzrb options = (zzrb) delegate;
        event.zze(clientType);
        zzrs details = new zzrs();
        details.zzb(options);
        event.zzh(details.zzc());
        return zzws.zzf(event);
    }

    /**
     * Matches subclasses as well, because it uses isAssignableFrom. It returns false for an empty
     * list.
     */
    public boolean contains(Class quirkClass) {
        for (Object quirk : (ArrayList) delegate) {
            if (quirkClass.isAssignableFrom(((DeviceQuirk) quirk).getClass())) {
                return true;
            }
        }
        return false;
    }

    public DeviceQuirk find(Class quirkClass) {
        for (Object quirk : (ArrayList) delegate) {
            DeviceQuirk deviceQuirk = (DeviceQuirk) quirk;
            // Unlike contains and findAll, this needs the exact class, so a subclass instance is
            // not found. The first match in list order wins, and null means no match.
            if (deviceQuirk.getClass() == quirkClass) {
                return deviceQuirk;
            }
        }
        return null;
    }

    public ArrayList findAll(Class quirkClass) {
        ArrayList list = new ArrayList();
        for (Object quirk : (ArrayList) delegate) {
            DeviceQuirk deviceQuirk = (DeviceQuirk) quirk;
            // Collects every quirk of the class or a subclass, in list order. The list is empty,
            // never null, when nothing matches.
            if (quirkClass.isAssignableFrom(deviceQuirk.getClass())) {
                list.add(deviceQuirk);
            }
        }
        return list;
    }

    /**
     * General form: the caller picks both kind and delegate and must keep them consistent with the
     * methods it will call.
     */
    public DelegatingHandler(Object delegate, int kind) {
        this.kind = kind;
        this.delegate = delegate;
    }

    public DelegatingHandler(boolean value) {
        this.kind = 4;
        // Kind 4 holds a new AtomicBoolean set to the given value.
        this.delegate = new AtomicBoolean(value);
    }

    public DelegatingHandler(Set set) {
        this.kind = 0;
        // Kind 0 maps each entry's value by its runtime class. When two values share a class, the
        // one iterated last replaces the other, and that depends on the set's order.
        this.delegate = new HashMap();
        for (ComponentEntry entry : (Set<ComponentEntry>) set) {
            ((HashMap) this.delegate).put(entry.value.getClass(), entry.value);
        }
    }

    public DelegatingHandler(List list) {
        this.kind = 8;
        // Kind 8 copies the list, so later adds or removes on the caller's list do not change this
        // handler's quirks.
        this.delegate = new ArrayList(list);
    }

    public DelegatingHandler() {
        this.kind = 7;
        // Kind 7 holds a new E_2.
        this.delegate = new E_2();
        new HashMap();
    }

    public DelegatingHandler(Size size, Rect rect, int value) {
        this.kind = 3;
        // Kind 3 holds a ResolutionValue, which equals, hashCode and toString then use.
        this.delegate = new ResolutionValue(size, rect, value);
    }

    public DelegatingHandler(EditText text) {
        this.kind = 9;
        // Kind 9 wraps the EditText in an EditTextHelper.
        this.delegate = new EditTextHelper(text, 1);
    }

    /**
     * Joins the simple class names of the quirks with " | ". For example, quirks of classes A and
     * B give "A | B", one quirk gives just its name, and an empty list gives "".
     */
    public static String joinSimpleNames(DelegatingHandler delegatingHandler) {
        ArrayList list = new ArrayList();
        for (Object quirk : (ArrayList) delegatingHandler.delegate) {
            list.add(((DeviceQuirk) quirk).getClass().getSimpleName());
        }
        StringBuilder sb = new StringBuilder();
        Iterator iterator = list.iterator();
        if (iterator.hasNext()) {
            while (true) {
                sb.append(iterator.next());
                if (!iterator.hasNext()) {
                    break;
                }
                sb.append(" | ");
            }
        }
        return sb.toString();
    }

    public static boolean isDtmfKey(int keyChar) {
        // True for the digit codes 48 to 57 ('0' to '9'), 35 ('#') and 42 ('*'). For example, 53
        // ('5') gives true and 65 ('A') gives false.
        return (48 <= keyChar && keyChar <= 57) || keyChar == 35 || keyChar == 42;
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
