// Stand-in for the native engine, which this repository doesn't have: Robolectric shadows of
// every `static native` method of the app's classes. Each call is printed with its arguments and
// kept, in order, where tests can read it. onBackButton, onUnicodeInput and onUnicodeMultipleInput
// answer false: the engine declines.
package com.bosch.host;

import com.bosch.app_toolkit.utils.IOManager;
import com.bosch.connectivity_toolkit.WifiContext;
import com.bosch.foundation.NetConnectivityManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class NativeEngine {

    /**
     * One call of a native method, with its arguments.
     */
    public static final class Call {
        public final String name;
        public final List<Object> args;

        Call(String name, Object[] args) {
            this.name = name;
            this.args = Arrays.asList(args);
        }

        @Override
        public String toString() {
            String list = args.toString();
            return name + "(" + list.substring(1, list.length() - 1) + ")";
        }
    }

    private static final List<Call> calls_ = new CopyOnWriteArrayList<>();

    private NativeEngine() {
    }

    static void record(String name, Object... args) {
        Call call = new Call(name, args);
        calls_.add(call);
        System.out.println("engine <- " + call);
    }

    /**
     * All calls, oldest first.
     */
    public static List<Call> calls() {
        return new ArrayList<>(calls_);
    }

    /**
     * The calls of that name, oldest first.
     */
    public static List<Call> calls(String name) {
        List<Call> found = new ArrayList<>();
        for (Call call : calls_) {
            if (call.name.equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * The arguments of the latest call of that name, or null when there is none.
     */
    public static List<Object> lastArgs(String name) {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1).args;
    }

    public static void clear() {
        calls_.clear();
    }

    @Implements(com.bosch.app_toolkit.MainActivity.class)
    public static class ToolkitMainActivity extends ShadowNativeActivity {
        @Implementation
        protected static void onOpenFile(int id, String uri) {
            record("onOpenFile", id, uri);
        }

        @Implementation
        protected static void onKeyboardStateChanged(boolean visible) {
            record("onKeyboardStateChanged", visible);
        }

        @Implementation
        protected static void onWindowSizeChanged(int width, int height) {
            record("onWindowSizeChanged", width, height);
        }

        @Implementation
        protected static void onWindowInsetsChanged(int left, int top, int right, int bottom) {
            record("onWindowInsetsChanged", left, top, right, bottom);
        }

        @Implementation
        protected static void onWindowContentRectChanged(int x, int y, int width, int height) {
            record("onWindowContentRectChanged", x, y, width, height);
        }

        @Implementation
        protected static boolean onBackButton() {
            record("onBackButton");
            return false;
        }

        @Implementation
        protected static boolean onUnicodeInput(int unichar) {
            record("onUnicodeInput", unichar);
            return false;
        }

        @Implementation
        protected static boolean onUnicodeMultipleInput(String chars) {
            record("onUnicodeMultipleInput", chars);
            return false;
        }

        @Implementation
        protected static void onTextStorageUpdateEditingState(long clientId, String text, int selectionStart,
                int selectionEnd, int composingStart, int composingEnd) {
            record("onTextStorageUpdateEditingState", clientId, text, selectionStart, selectionEnd, composingStart, composingEnd);
        }

        @Implementation
        protected static void onTextStorageEditingDone(long clientId) {
            record("onTextStorageEditingDone", clientId);
        }

        @Implementation
        protected static void onInitLocale(String locale, boolean c24Hour) {
            record("onInitLocale", locale, c24Hour);
        }

        @Implementation
        protected static void onUriScheme(String uri) {
            record("onUriScheme", uri);
        }

        @Implementation
        protected static void onPostRedraw(long userPtr, long frameTimeNanos) {
            record("onPostRedraw", userPtr, frameTimeNanos);
        }

        @Implementation
        protected static void onFilePickerResult(long data, boolean cancelled, String uri) {
            record("onFilePickerResult", data, cancelled, uri);
        }
    }

    @Implements(com.bosch.bvip.projectassistant.MainActivity.class)
    public static class AppMainActivity extends ToolkitMainActivity {
        @Implementation
        protected static void onCodeRead(long qrCodeUserPtr, ArrayList<String> barcodes) {
            record("onCodeRead", qrCodeUserPtr, new ArrayList<>(barcodes));
        }
    }

    @Implements(IOManager.class)
    public static class IOManagerEngine {
        @Implementation
        protected static void onPermissionDecision(long nativeIoMgrPtr, boolean chooseToAllow) {
            record("onPermissionDecision", nativeIoMgrPtr, chooseToAllow);
        }
    }

    @Implements(WifiContext.class)
    public static class WifiContextEngine {
        @Implementation
        protected static void onWifiReportBegin(long ptr, int size) {
            record("onWifiReportBegin", ptr, size);
        }

        @Implementation
        protected static void onWifiReport(long ptr, int idx, String ssid, String bssid, int altId, int rssi) {
            record("onWifiReport", ptr, idx, ssid, bssid, altId, rssi);
        }

        @Implementation
        protected static void onWifiReportEnd(long ptr) {
            record("onWifiReportEnd", ptr);
        }

        @Implementation
        protected static void onWifiReportStatus(long ptr, String bssid, int inProgressStatus) {
            record("onWifiReportStatus", ptr, bssid, inProgressStatus);
        }
    }

    @Implements(NetConnectivityManager.class)
    public static class NetConnectivityManagerEngine {
        @Implementation
        protected static void onStatusReport(long ptr, int type) {
            record("onStatusReport", ptr, type);
        }
    }
}
