/*
 * Robolectric tests of NetConnectivityManager built with engine pointer 4. A CONNECTIVITY_ACTION
 * broadcast leads to an onStatusReport call, and while a network is active that report waits for a
 * reachability probe. The probe is pointed at a local ServerSocket through a system property, and
 * closing that socket makes it fail. nextReport polls for the report, which arrives
 * asynchronously. A second test checks that forcing Wi-Fi binds the process to the Wi-Fi network
 * and that unforcing releases it.
 */
package com.bosch.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bosch.host.NativeEngine;
import com.bosch.host.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetConnectivityManagerTest {

    private Activity activity;
    private ConnectivityManager connectivity;
    private ServerSocket listener;

    @Before
    public void startApp() throws Exception {
        activity = Start.launch().get();
        connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // the probe goes to a listener on this machine
        listener = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // The port is set before any manager is built in a test, so each probe targets the
        // listener.
        System.setProperty(NetConnectivityManager.PROBE_PORT_SETTING, Integer.toString(listener.getLocalPort()));
        NativeEngine.clear();
    }

    @After
    public void closeListener() throws IOException {
        listener.close();
        // The property is cleared so later tests don't inherit a closed port.
        System.clearProperty(NetConnectivityManager.PROBE_PORT_SETTING);
    }

    private static List<Object> nextReport() throws InterruptedException {
        // Polls up to 250 times at 20 ms each, about five seconds, idling the main looper so
        // posted results are delivered. If nothing arrives, get(0) below throws and fails the
        // test.
        for (int i = 0; i < 250 && NativeEngine.calls("onStatusReport").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        List<Object> args = NativeEngine.calls("onStatusReport").get(0).args;
        // Clearing makes the next call wait for a fresh report.
        NativeEngine.clear();
        return args;
    }

    private void broadcast() {
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    // job 18
    @Test
    public void aConnectivityChangeIsReportedAfterTheReachabilityProbe() throws Exception {
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetConnectivityManager manager = new NetConnectivityManager(4L);

        broadcast();
        assertEquals(Arrays.asList(4L, NetConnectivityManager.STATUS_INTERNET), nextReport());

        // With the listener closed, the probe fails and the report says DISCONNECTED even though a
        // network is active.
        listener.close();
        broadcast();
        assertEquals(Arrays.asList(4L, NetConnectivityManager.STATUS_DISCONNECTED), nextReport());

        shadowOf(connectivity).setActiveNetworkInfo(null);
        broadcast();
        // With no active network the report is read at once, without polling: it is made during
        // the broadcast itself.
        assertEquals(Arrays.asList(4L, NetConnectivityManager.STATUS_DISCONNECTED), NativeEngine.calls("onStatusReport").get(0).args);

        // After onDestroy, broadcasts lead to no report.
        manager.onDestroy();
        NativeEngine.clear();
        broadcast();
        assertTrue(NativeEngine.calls("onStatusReport").isEmpty());
    }

    @Test
    public void forcingWifiBindsTheProcessToTheWifiNetwork() {
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(connectivity).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetConnectivityManager manager = new NetConnectivityManager(4L);

        // The bound network is the one added as Wi-Fi; passing false unbinds it, leaving null.
        manager.setForceNetworkWifi(true);
        assertEquals(wifi, connectivity.getBoundNetworkForProcess());
        manager.setForceNetworkWifi(false);
        assertNull(connectivity.getBoundNetworkForProcess());
    }
}
