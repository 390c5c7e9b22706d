/*
 * Robolectric tests that drive WifiContext against shadowed WifiManager, ConnectivityManager and
 * LocationManager, and check the calls it makes into the native engine, which NativeEngine records
 * in order. Before each test, startApp launches the app, empties the shadow scan results and
 * clears the recorded calls. Each test then builds a WifiContext with engine pointer 9 and checks
 * one of four things: the recorded call strings, the registered network callbacks, the saved
 * network configurations or the dialog shown. Broadcasts reach receivers only when the main looper
 * is idled, so the tests idle it after each action that sends one.
 */
package com.bosch.connectivity_toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.util.Pair;

import com.bosch.host.NativeEngine;
import com.bosch.host.Start;
import com.bosch.host.SystemPermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WifiContextTest {

    private Activity activity;
    private WifiManager wifiManager;

    @Before
    public void startApp() throws Exception {
        activity = Start.launch().get();
        // Shadow setters in the tests act on this instance's shadow, so scan results, connection
        // info and DHCP info are set here.
        wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // An empty list before each test means a report made by a constructor holds only results
        // the test sets itself.
        shadowOf(wifiManager).setScanResults(new ArrayList<ScanResult>());
        // Launching the app can already record engine calls, and the recorded list is static, so
        // it is cleared here and assertions see only calls made by the test.
        NativeEngine.clear();
    }

    /**
     * Only SSID, BSSID and level are filled; every other field keeps its default.
     */
    private static ScanResult scanResult(String ssid, String bssid, int level) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        result.BSSID = bssid;
        result.level = level;
        return result;
    }

    /**
     * Each call is rendered by Call.toString as name(args), for example "onWifiReportEnd(9)". An
     * empty string argument leaves nothing between two commas, as in "onWifiReportStatus(9, ,
     * status)".
     */
    private static List<String> reported() {
        List<String> calls = new ArrayList<>();
        for (NativeEngine.Call call : NativeEngine.calls()) {
            calls.add(call.toString());
        }
        return calls;
    }

    private void broadcast(Intent intent) {
        activity.sendBroadcast(intent);
        // sendBroadcast only queues delivery, and idling the main looper runs the receivers before
        // the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WifiInfo connectionInfo(String bssid, SupplicantState state) {
        // This builds a WifiInfo with just a BSSID and a supplicant state, in the form returned by
        // getConnectionInfo or carried in the EXTRA_WIFI_INFO extra.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setBSSID(bssid);
        shadowOf(info).setSupplicantState(state);
        return info;
    }

    // job 17
    @Test
    public void scansAndConnectionsAreReportedToTheEngine() {
        // The permission is granted before construction; the second test shows that without it the
        // constructor reports nothing.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("Cam-AP", "00:11:22:33:44:55", -40),
                scanResult("Office", "66:77:88:99:aa:bb", -70)));
        // With the permission, construction reports the current scan at once. The report is a
        // begin call with count 2, then one onWifiReport per result in list order (indices 0 and
        // 1, altId -1, level as rssi), then an end call.
        WifiContext wifi = new WifiContext(9L, "Location needed", "Location is off", "Settings");
        assertEquals(Arrays.asList("onWifiReportBegin(9, 2)", "onWifiReport(9, 0, Cam-AP, 00:11:22:33:44:55, -1, -40)",
                "onWifiReport(9, 1, Office, 66:77:88:99:aa:bb, -1, -70)", "onWifiReportEnd(9)"), reported());

        // Clearing here leaves only the rescan's report for the next assertion.
        NativeEngine.clear();
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("Cam-AP", "00:11:22:33:44:55", -45)));
        // the scan's results come with a broadcast
        assertTrue(wifi.startScan());
        // Idling delivers the scan-results broadcast, so the report holds the one new result with
        // its new level, -45.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("onWifiReportBegin(9, 1)", "onWifiReport(9, 0, Cam-AP, 00:11:22:33:44:55, -1, -45)",
                "onWifiReportEnd(9)"), reported());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Other code may already have registered callbacks, so every later count is compared with
        // this base rather than with zero.
        int callbacks = shadowOf(connectivity).getNetworkCallbacks().size();
        assertEquals(WifiContext.WIFI_CONNECT_SUCCESS, wifi.connect("Cam-AP", "secret"));
        // One connect registers exactly one network callback.
        assertEquals(callbacks + 1, shadowOf(connectivity).getNetworkCallbacks().size());
        // a second connect replaces the first request
        assertEquals(WifiContext.WIFI_CONNECT_SUCCESS, wifi.connect("Office", "secret"));
        // The count stays at base + 1, so the first request's callback was unregistered.
        assertEquals(callbacks + 1, shadowOf(connectivity).getNetworkCallbacks().size());
        assertTrue(wifi.disconnect());
        assertEquals(callbacks, shadowOf(connectivity).getNetworkCallbacks().size());
        // disconnect answers true when it removes a pending request and false when none is left.
        assertFalse(wifi.disconnect());

        // The password makes no difference under the shadow; this call only leaves a callback for
        // the loop below to fail.
        wifi.connect("Cam-AP", "wrong");
        NativeEngine.clear();
        // The loop runs over a copy because onUnavailable makes WifiContext unregister, which
        // changes the shadow's list mid-iteration.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            callback.onUnavailable();
        }
        // An unavailable network is reported once, with an empty BSSID and WIFI_STATUS_FAILED.
        assertEquals(Arrays.asList("onWifiReportStatus(9, , " + WifiContext.WIFI_STATUS_FAILED + ")"), reported());
        assertEquals(callbacks, shadowOf(connectivity).getNetworkCallbacks().size());

        wifiManager.setWifiEnabled(true);
        // getAdapterState follows WifiManager's enabled flag both ways.
        assertEquals(WifiContext.WIFI_ADAPTER_STATUS_ENABLED, wifi.getAdapterState());
        wifiManager.setWifiEnabled(false);
        assertEquals(WifiContext.WIFI_ADAPTER_STATUS_DISABLED, wifi.getAdapterState());

        shadowOf(wifiManager).setConnectionInfo(connectionInfo("00:11:22:33:44:55", SupplicantState.SCANNING));
        // A SCANNING supplicant state counts as disconnected, and getAdapterInfo then gives null.
        assertEquals(WifiContext.WIFI_STATUS_DISCONNECTED, wifi.getConnectionStatus());
        assertNull(wifi.getAdapterInfo());
        // A COMPLETED supplicant state counts as connected and makes adapter info available.
        shadowOf(wifiManager).setConnectionInfo(connectionInfo("00:11:22:33:44:55", SupplicantState.COMPLETED));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0a00a8c0;
        dhcp.gateway = 0x0100a8c0;
        shadowOf(wifiManager).setDhcpInfo(dhcp);
        assertEquals(WifiContext.WIFI_STATUS_CONNECTED, wifi.getConnectionStatus());
        WifiContext.AdapterNetworkInfo adapter = wifi.getAdapterInfo();
        assertEquals("00:11:22:33:44:55", adapter.bssid);
        // The DhcpInfo ints come back in ip4Address and ip4Gateway unchanged.
        assertEquals(0x0a00a8c0, adapter.ip4Address);
        assertEquals(0x0100a8c0, adapter.ip4Gateway);
    }

    @Test
    public void withoutThePermissionNothingIsReportedUntilTheUserGrantsIt() {
        shadowOf(wifiManager).setScanResults(Arrays.asList(scanResult("Cam-AP", "00:11:22:33:44:55", -40)));
        // Without the permission, construction reports nothing and requests ACCESS_FINE_LOCATION
        // instead.
        new WifiContext(9L, "Location needed", "Location is off", "Settings");
        assertTrue(reported().isEmpty());
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        // Once the user allows the request, the scan results set before construction are reported.
        SystemPermissionDialog.answer(activity, true);
        assertEquals(Arrays.asList("onWifiReportBegin(9, 1)", "onWifiReport(9, 0, Cam-AP, 00:11:22:33:44:55, -1, -40)",
                "onWifiReportEnd(9)"), reported());
    }

    @Test
    public void networkStatesAndSupplicantErrorsMapToStatusReports() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Empty dialog texts are enough here because no dialog is shown.
        WifiContext wifi = new WifiContext(9L, "", "", "");
        // Six states are broadcast but five reports are expected, in order. AUTHENTICATING becomes
        // CONNECTING, the next four keep their meaning, and OBTAINING_IPADDR reports nothing. Each
        // report carries the BSSID from EXTRA_WIFI_INFO.
        NetworkInfo.DetailedState[] states = {NetworkInfo.DetailedState.AUTHENTICATING, NetworkInfo.DetailedState.CONNECTED,
                NetworkInfo.DetailedState.DISCONNECTING, NetworkInfo.DetailedState.DISCONNECTED,
                NetworkInfo.DetailedState.FAILED, NetworkInfo.DetailedState.OBTAINING_IPADDR};
        for (NetworkInfo.DetailedState state : states) {
            broadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                    .putExtra(WifiManager.EXTRA_NETWORK_INFO, ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, false))
                    .putExtra(WifiManager.EXTRA_WIFI_INFO, connectionInfo("00:11:22:33:44:55", SupplicantState.COMPLETED)));
        }
        List<String> expected = new ArrayList<>();
        for (int status : new int[] {WifiContext.WIFI_STATUS_CONNECTING, WifiContext.WIFI_STATUS_CONNECTED,
                WifiContext.WIFI_STATUS_DISCONNECTING, WifiContext.WIFI_STATUS_DISCONNECTED, WifiContext.WIFI_STATUS_FAILED}) {
            expected.add("onWifiReportStatus(9, 00:11:22:33:44:55, " + status + ")");
        }
        assertEquals(expected, reported());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        int callbacks = shadowOf(connectivity).getNetworkCallbacks().size();
        wifi.connect("Cam-AP", "secret");
        NativeEngine.clear();
        // A supplicant error extra of 0 produces no report.
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 0));
        assertTrue(reported().isEmpty());
        // An error extra of 1 reports failure with an empty BSSID.
        broadcast(new Intent(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, 1));
        assertEquals(Arrays.asList("onWifiReportStatus(9, , " + WifiContext.WIFI_STATUS_FAILED + ")"), reported());
        // the connection this class started is dropped
        assertEquals(callbacks, shadowOf(connectivity).getNetworkCallbacks().size());
    }

    @Test
    public void beforeApi29ConnectReplacesTheSavedEntryAndDisablesTheOthers() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiContext wifi = new WifiContext(9L, "", "", "");
        WifiConfiguration office = new WifiConfiguration();
        // SSIDs are stored in quotes, the form WifiConfiguration uses for plain names.
        office.SSID = "\"Office\"";
        int officeId = wifiManager.addNetwork(office);
        // false leaves other networks enabled, so Office is still enabled before connect.
        wifiManager.enableNetwork(officeId, false);
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"Cam-AP\"";
        // A saved Cam-AP entry already exists; connect has to replace it rather than add a second
        // one.
        wifiManager.addNetwork(saved);

        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to P so connect takes the WifiConfiguration path. The finally block
        // restores it so a failure cannot leak the value into later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            assertEquals(WifiContext.WIFI_CONNECT_SUCCESS, wifi.connect("Cam-AP", "secret"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        // The last enableNetwork call had disableOthers set to true. It pointed at a Cam-AP entry
        // holding the password in quotes.
        Pair<Integer, Boolean> enabled = shadowOf(wifiManager).getLastEnabledNetwork();
        assertTrue(enabled.second);
        assertEquals("\"Cam-AP\"", shadowOf(wifiManager).getWifiConfiguration(enabled.first).SSID);
        assertEquals("\"secret\"", shadowOf(wifiManager).getWifiConfiguration(enabled.first).preSharedKey);
        // the saved entry was replaced, not kept beside the new one
        assertEquals(2, wifiManager.getConfiguredNetworks().size());
        // Office was disabled through disableOthers.
        assertFalse(shadowOf(wifiManager).isNetworkEnabled(officeId));
    }

    @Test
    public void theLocationAlertOpensTheLocationSettings() {
        // With location off and the permission granted, the test covers only the location-services
        // check.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        WifiContext wifi = new WifiContext(9L, "", "Location is off", "Settings");

        // Passing false only checks, so no alert appears.
        assertFalse(wifi.areLocationServicesEnabled(false));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Passing true shows the alert built with the message text given to the constructor.
        assertFalse(wifi.areLocationServicesEnabled(true));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Location is off", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The looper is idled after the click so the settings activity has started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        // Once location is enabled, the check answers true.
        assertTrue(wifi.areLocationServicesEnabled(true));
    }
}
