/*
 * Connects a native Wi-Fi layer to Android's Wi-Fi and connectivity services. WifiContext asks for
 * fine-location permission, then passes scan results to native code as a begin, per-entry, end
 * sequence. Three broadcast receivers turn scan, network-state and supplicant events into status
 * codes that go out through onWifiReportStatus. Connect and disconnect calls use
 * WifiNetworkSpecifier requests on API 29 and later, or WifiConfiguration entries on older
 * releases. The initiated_connection_ and active_wifi_network_cb_ fields link the two halves of
 * each path. Receivers are registered in the constructor and must be released by onDestroy.
 */
package com.bosch.connectivity_toolkit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;
import android.os.PatternMatcher;
import android.provider.Settings;
import android.util.Log;

import com.bosch.foundation.ApplicationContext;

import java.util.ArrayList;
import java.util.List;

/**
 * Is the permission callback for ApplicationContext, so a permission decision that arrives after
 * construction still triggers the first scan report.
 */
public final class WifiContext implements ApplicationContext.IPermissionCallback {
    // connect error codes
    public static int WIFI_CONNECT_FAILED = -1;
    /**
     * Returned only by the pre-API-29 path, when a saved network with the same quoted SSID exists
     * but removeNetwork refuses to delete it.
     */
    public static int WIFI_CONNECT_NO_PERMISSION = -5;
    public static int WIFI_CONNECT_SUCCESS = 0;

    // adapter status
    public static int WIFI_ADAPTER_STATUS_NOT_AVAILABLE = 0;
    public static int WIFI_ADAPTER_STATUS_DISABLED = 1;
    /**
     * getAdapterState also maps WIFI_STATE_ENABLING to this value, and maps WIFI_STATE_DISABLING
     * to DISABLED.
     */
    public static int WIFI_ADAPTER_STATUS_ENABLED = 2;

    // State of WiFi
    public static int WIFI_STATUS_UNKNOWN = 0;
    public static int WIFI_STATUS_NOT_READY = 1;
    /**
     * The network-state receiver reports this for the SCANNING, CONNECTING and AUTHENTICATING
     * detailed states.
     */
    public static int WIFI_STATUS_CONNECTING = 2;
    public static int WIFI_STATUS_CONNECTED = 3;
    public static int WIFI_STATUS_DISCONNECTING = 4;
    public static int WIFI_STATUS_DISCONNECTED = 5;
    /**
     * Comes from three places: the FAILED detailed state, a nonzero supplicant error extra, and
     * onUnavailable of the API 29 network request (which reports an empty BSSID).
     */
    public static int WIFI_STATUS_FAILED = 6;

    private static String TAG = "WifiContext";
    /**
     * Taken from ApplicationContext in the constructor and set to null by onDestroy, so any method
     * that reaches ctx_ must not run after onDestroy.
     */
    Context ctx_;
    /**
     * Opaque handle from the constructor, passed back unchanged as the first argument of every
     * native report call.
     */
    long ptr_;
    /**
     * Passed to the location alert dialog; its button opens the system location settings.
     */
    private DialogInterface.OnClickListener listener_;
    private String locationAlertMessage_;
    private String locationAlertSettingsButtonTitle_;
    /**
     * Passed to ApplicationContext.requestPermission as the text shown when fine location is
     * denied.
     */
    public String permissionFineLocationDenialMessage_ = null;

    /**
     * Opens a scan report; size is the number of onWifiReport calls that follow before
     * onWifiReportEnd.
     */
    public static native void onWifiReportBegin(long ptr, int size);
    public static native void onWifiReport(long ptr, int idx, String ssid, String bssid, int alt_id, int rssi);
    public static native void onWifiReportEnd(long ptr);
    /**
     * The BSSID comes before the status here, while reportNetworkState takes the status first and
     * swaps the two.
     */
    public static native void onWifiReportStatus(long ptr, String bssid, int inProgressStatus);

    /**
     * Receives SCAN_RESULTS_AVAILABLE_ACTION; receiver_state_changes_ and
     * supplicant_state_changes_ receive network-state and supplicant events.
     */
    BroadcastReceiver receiver_;
    BroadcastReceiver receiver_state_changes_;
    BroadcastReceiver supplicant_state_changes_;
    /**
     * True only between a connect call that succeeded and the next disconnect; the supplicant
     * receiver uses it so that a supplicant error tears down only a connection this object
     * started.
     */
    boolean initiated_connection_;
    /**
     * Gates getScanResults; while it is false, the scan list is an empty list and nothing is
     * reported.
     */
    boolean is_permission_granted_;

    // WifiManager - property objects
    WifiManager wifi_mgr_ = null;

    /**
     * The callback of the outstanding API 29 network request, or null when none is active;
     * disconnectAPILevel29 unregisters it.
     */
    ConnectivityManager.NetworkCallback active_wifi_network_cb_ = null;

    /**
     * Snapshot filled only by getAdapterInfo; both addresses are the raw int values from DhcpInfo.
     */
    public class AdapterNetworkInfo {
        public String ssid;
        public String bssid;
        public int ip4Address;
        public int ip4Gateway;
    };

    /**
     * Permission is requested before any receiver is registered. If it is granted at once, any
     * cached scan results go to native code right away; otherwise onPermissionUserDecision does
     * this later.
     */
    public WifiContext(long ptr, String permissionFineLocationDenialMessage, String locationAlertMessage, String locationAlertSettingsButtonTitle) {
        ptr_ = ptr;
        ctx_ = ApplicationContext.getContext();

        wifi_mgr_ = (WifiManager) ctx_.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        initiated_connection_ = false;

        permissionFineLocationDenialMessage_ = permissionFineLocationDenialMessage;
        locationAlertMessage_ = locationAlertMessage;
        locationAlertSettingsButtonTitle_ = locationAlertSettingsButtonTitle;

        // Must be set before getScanResults below, which reads this field to decide whether to
        // query the WifiManager.
        is_permission_granted_ = requestPermission();
        if (is_permission_granted_) {
            List<ScanResult> results = getScanResults();
            if (!results.isEmpty()) {
                reportScanResults(results);
            }
        }

        receiver_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction() == WifiManager.SCAN_RESULTS_AVAILABLE_ACTION) {
                        List<ScanResult> results = getScanResults();
                        if (!results.isEmpty()) {
                            reportScanResults(results);
                        }
                    }
                }
            }
        };
        // Registered on the application context that ctx_ holds; onDestroy unregisters the same
        // three receivers.
        ctx_.registerReceiver(receiver_, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        receiver_state_changes_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction() == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
                        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                        WifiInfo connectionInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        // An empty string stands in for the BSSID when the intent has no WifiInfo
                        // or the BSSID is null, so native code never receives null.
                        String bssid = "";
                        if (connectionInfo != null) {
                            String b = connectionInfo.getBSSID();
                            if (b != null) {
                                bssid = b;
                            }
                        }
                        // The NetworkInfo extra is read without a null check.
                        NetworkInfo.DetailedState dstate = networkInfo.getDetailedState();

                        // Groups Android's detailed states into the coarser WIFI_STATUS_* codes;
                        // for example, AUTHENTICATING is reported as WIFI_STATUS_CONNECTING (2).
                        switch (dstate) {
                            case SCANNING:
                            case CONNECTING:
                            case AUTHENTICATING:
                            {
                                reportNetworkState(WIFI_STATUS_CONNECTING, bssid);
                            } break;
                            case CONNECTED:
                            {
                                reportNetworkState(WIFI_STATUS_CONNECTED, bssid);
                            } break;
                            case DISCONNECTING:
                            {
                                reportNetworkState(WIFI_STATUS_DISCONNECTING, bssid);
                            } break;
                            case DISCONNECTED:
                            {
                                reportNetworkState(WIFI_STATUS_DISCONNECTED, bssid);
                            } break;
                            case FAILED:
                            {
                                reportNetworkState(WIFI_STATUS_FAILED, bssid);
                            } break;
                            // These states produce no report, so native code sees no change while
                            // an IP address is obtained or a captive portal is checked.
                            case BLOCKED:
                            case VERIFYING_POOR_LINK:
                            case CAPTIVE_PORTAL_CHECK:
                            case IDLE:
                            case OBTAINING_IPADDR:
                            case SUSPENDED:
                            default:
                            break;
                        }
                    }
                }
            }
        };
        ctx_.registerReceiver(receiver_state_changes_, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));

        supplicant_state_changes_ = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getAction() != null) {
                    if (intent.getAction() == WifiManager.SUPPLICANT_STATE_CHANGED_ACTION) {
                        WifiInfo connectionInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        // Defaults to 0 when the intent has no error extra, so only an explicit
                        // nonzero supplicant error is treated as a failure.
                        int error = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR,0);
                        String bssid = "";
                        if (connectionInfo != null) {
                            String b = connectionInfo.getBSSID();
                            if (b != null) {
                                bssid = b;
                            }
                        }
                        if (error != 0) {
                            reportNetworkState(WIFI_STATUS_FAILED, bssid);
                            // disconnect also clears initiated_connection_, so a repeat error for
                            // the same attempt reports FAILED again but does not disconnect a
                            // second time.
                            if (initiated_connection_) {
                                disconnect();
                            }
                        }
                    }
                }
            }
        };
        ctx_.registerReceiver(supplicant_state_changes_, new IntentFilter(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION));

        // Runs when the location alert's settings button is pressed and starts the location-source
        // settings activity.
        listener_ = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The button opens the system location settings.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                ctx_.startActivity(intent);
            }
        };
    };

    /**
     * Releases the three receivers and clears ctx_. It does not unregister an active API 29
     * network callback.
     */
    public void onDestroy() {
        ctx_.unregisterReceiver(receiver_);
        ctx_.unregisterReceiver(receiver_state_changes_);
        ctx_.unregisterReceiver(supplicant_state_changes_);
        receiver_ = null;
        ctx_ = null;
    };

    /**
     * Converts WifiManager's five adapter states into three codes; for example, WIFI_STATE_UNKNOWN
     * becomes WIFI_ADAPTER_STATUS_NOT_AVAILABLE (0).
     */
    int getAdapterState() {
        int wifi_state = wifi_mgr_.getWifiState();
        if (wifi_state == WifiManager.WIFI_STATE_DISABLED || wifi_state == WifiManager.WIFI_STATE_DISABLING) {
            return WIFI_ADAPTER_STATUS_DISABLED;
        }
        else if (wifi_state == WifiManager.WIFI_STATE_ENABLED || wifi_state == WifiManager.WIFI_STATE_ENABLING) {
            return WIFI_ADAPTER_STATUS_ENABLED;
        }
        else {
            return WIFI_ADAPTER_STATUS_NOT_AVAILABLE;
        }
    }

    /**
     * Returns null unless a connection exists, the supplicant has reached COMPLETED, and DHCP info
     * is available, so a non-null result always describes an associated network with its lease
     * values.
     */
    public AdapterNetworkInfo getAdapterInfo() {
        WifiInfo conn_info = wifi_mgr_.getConnectionInfo();
        if (conn_info == null) {
            return null;
        }
        SupplicantState sp_state = conn_info.getSupplicantState();
        if (sp_state != SupplicantState.COMPLETED) {
            return null;
        }
        DhcpInfo info = wifi_mgr_.getDhcpInfo();
        if (info == null) {
            return null;
        }

        AdapterNetworkInfo adapter_net = new AdapterNetworkInfo();
        adapter_net.ip4Address = info.ipAddress;
        adapter_net.ip4Gateway = info.gateway;
        adapter_net.ssid = conn_info.getSSID();
        adapter_net.bssid = conn_info.getBSSID();
        return adapter_net;
    }

    /**
     * Gives only two answers: CONNECTED when the supplicant state is COMPLETED, and DISCONNECTED
     * for everything else, including a missing WifiInfo.
     */
    public int getConnectionStatus() {
        WifiInfo conn_info = wifi_mgr_.getConnectionInfo();
        if (conn_info == null) {
            return WIFI_STATUS_DISCONNECTED;
        }
        SupplicantState sp_state = conn_info.getSupplicantState();
        if (sp_state == SupplicantState.COMPLETED) {
            return WIFI_STATUS_CONNECTED;
        }
        else {
            return WIFI_STATUS_DISCONNECTED;
        }
    }

    /**
     * Tries the secure LOCATION_MODE setting first. If that setting reads as off or cannot be
     * read, it falls back to asking the GPS and network providers. When raise_alert is set, a
     * result of false also shows the settings dialog.
     */
    public boolean areLocationServicesEnabled(boolean raise_alert) {
        boolean enabled_location_service = false;
        LocationManager locationManager = (LocationManager) ctx_.getSystemService(Context.LOCATION_SERVICE);
        int enabled_service = 0;
        try {
            // If this throws, enabled_service stays 0, which equals LOCATION_MODE_OFF, so the
            // provider checks below decide the result.
            enabled_service = Settings.Secure.getInt(ctx_.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        enabled_location_service = enabled_service != Settings.Secure.LOCATION_MODE_OFF;
        if (!enabled_location_service) {
            boolean gps_enabled = false, network_enabled = false;
            try {
                gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The fallback counts as enabled only when both providers are on; with GPS on and
            // network off, the result is false.
            enabled_location_service = gps_enabled && network_enabled;
        }
        if (!enabled_location_service && raise_alert) {
            ApplicationContext.showAlertDialog(locationAlertMessage_, locationAlertSettingsButtonTitle_, listener_);
        }
        return enabled_location_service;
    }

    /**
     * Passes this object as the callback, so a later user decision arrives in
     * onPermissionUserDecision.
     */
    public boolean requestPermission() {
        return ApplicationContext.requestPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION, permissionFineLocationDenialMessage_);
    }

    /**
     * Returns WifiManager's answer to the scan request; the results arrive later through
     * receiver_.
     */
    public boolean startScan() {
        return wifi_mgr_.startScan();
    }

    /**
     * Builds a request for a WPA2 network whose SSID matches exactly (PATTERN_LITERAL), without
     * the internet capability. WIFI_CONNECT_SUCCESS means only that the request was filed; failure
     * is reported later through onUnavailable. Returns WIFI_CONNECT_FAILED on releases before Q.
     */
    private int connectAPILevel29(String ssid, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            WifiNetworkSpecifier specifier =
                    new WifiNetworkSpecifier.Builder()
                            .setSsidPattern(new PatternMatcher(ssid, PatternMatcher.PATTERN_LITERAL))
                            .setWpa2Passphrase(password)
                            .build();

            NetworkRequest request =
                    new NetworkRequest.Builder()
                            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .setNetworkSpecifier(specifier)
                            .build();

            ConnectivityManager connectivityManager = (ConnectivityManager) ctx_.getSystemService(Context.CONNECTIVITY_SERVICE);

            ConnectivityManager.NetworkCallback networkCallback =
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        super.onAvailable(network);
                    }
                    @Override
                    public void onUnavailable() {
                        // Clears the stored request and initiated_connection_ before native code
                        // hears about the failure.
                        super.onUnavailable();
                        disconnect();
                        reportNetworkState(WIFI_STATUS_FAILED, "");
                    }
                    @Override
                    public void onLost(Network network) {
                        super.onLost(network);
                    }
                };

            try {
                // A request still active from an earlier connect is released first.
                disconnectAPILevel29();
                connectivityManager.requestNetwork(request, networkCallback);
                // Stored only after requestNetwork returns, so the disconnectAPILevel29 call just
                // above cannot unregister this new callback.
                active_wifi_network_cb_ = networkCallback;
                initiated_connection_ = true;
                return WIFI_CONNECT_SUCCESS;
            }
            catch(Exception e) {
                Log.e(TAG, "requestconnect: failed");
                return WIFI_CONNECT_FAILED;
            }
        }
        return WIFI_CONNECT_FAILED;
    }

    /**
     * Returns true only when a request was outstanding and was unregistered; with no active
     * callback, it does nothing and returns false.
     */
    private boolean disconnectAPILevel29() {
        if (active_wifi_network_cb_ != null) {
            ConnectivityManager connectivityManager = (ConnectivityManager) ctx_.getSystemService(Context.CONNECTIVITY_SERVICE);
            connectivityManager.unregisterNetworkCallback(active_wifi_network_cb_);
            active_wifi_network_cb_ = null;
            initiated_connection_ = false;
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Disables every saved network, removes a saved entry with the same SSID, then adds and
     * enables a fresh configuration. A failed removal stops the attempt with
     * WIFI_CONNECT_NO_PERMISSION.
     */
    private int connectLegacyPreAPI29(String ssid, String password) {
        int status = WIFI_CONNECT_FAILED;
        final WifiConfiguration con_config = new WifiConfiguration();
        // WifiConfiguration expects SSID and passphrase inside double quotes; for example, ssid
        // Home becomes "Home" (quotes included), and that quoted form is also what the loop below
        // compares against.
        con_config.SSID = "\"" + ssid + "\"";
        con_config.preSharedKey = "\"" + password + "\"";

        final List<WifiConfiguration> configuredNetworks = wifi_mgr_.getConfiguredNetworks();
        for (WifiConfiguration wc : configuredNetworks) {
            wifi_mgr_.disableNetwork(wc.networkId);
        }

        // Cleared here so a failure in any step below leaves the flag false.
        initiated_connection_ = false;

        for (WifiConfiguration wc : configuredNetworks) {
            if (wc.SSID == null) {
                continue;
            }
            if (con_config.SSID.compareTo(wc.SSID) == 0) {
                boolean wifiRemoved = wifi_mgr_.removeNetwork(wc.networkId);
                if (!wifiRemoved) {
                    status = WIFI_CONNECT_NO_PERMISSION;
                }
                // Only the first saved entry with a matching SSID is considered.
                break;
            }
        }

        if (status != WIFI_CONNECT_NO_PERMISSION) {
            int netId = wifi_mgr_.addNetwork(con_config);
            // addNetwork returns -1 when the configuration is rejected; in that case status stays
            // WIFI_CONNECT_FAILED.
            if (netId != -1) {
                // Passing true asks WifiManager to disable the other networks while it connects to
                // this one.
                if (wifi_mgr_.enableNetwork(netId, true)) {
                    initiated_connection_ = true;
                    status = WIFI_CONNECT_SUCCESS;
                }
            }
        }

        return status;
    }

    /**
     * Disables and removes the network currently reported by WifiInfo, then returns the result of
     * WifiManager.disconnect. This call happens even when no connection info is available.
     */
    private boolean disconnectLegacyPreAPI29() {
        WifiInfo connectionInfo = wifi_mgr_.getConnectionInfo();
        if (connectionInfo != null) {
            initiated_connection_ = false;
            int netId = connectionInfo.getNetworkId();
            // A network id of -1 means no saved network is attached, so there is nothing to
            // disable or remove.
            if (netId != -1) {
                wifi_mgr_.disableNetwork(netId);
                wifi_mgr_.removeNetwork(netId);
            }
        }
        return wifi_mgr_.disconnect();
    }

    /**
     * Picks the path by the running SDK level; the result is one of the WIFI_CONNECT_* codes.
     */
    public int connect(String ssid, String password) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return connectAPILevel29(ssid, password);
        }
        else {
            return connectLegacyPreAPI29(ssid, password);
        }
    }

    /**
     * Uses the same SDK split as connect, so each path undoes the kind of connection that its own
     * connect made.
     */
    public boolean disconnect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return disconnectAPILevel29();
        }
        else {
            return disconnectLegacyPreAPI29();
        }
    }

    /**
     * Returns an empty list, not the WifiManager list, while permission is not granted, so callers
     * can test isEmpty without a permission check.
     */
    private List<ScanResult> getScanResults() {
        List<ScanResult> results = new ArrayList<ScanResult>();
        if (is_permission_granted_) {
            results = wifi_mgr_.getScanResults();
        }
        return results;
    }

    /**
     * Sends the list to native code in order, with idx counting from 0 to size minus 1. alt_id is
     * always -1, and rssi is the ScanResult level in dBm.
     */
    private void reportScanResults(List<ScanResult> resultlist) {
        onWifiReportBegin(ptr_, resultlist.size());
        int idx = 0;
        for (ScanResult r : resultlist) {
            int alt_id = -1;
            onWifiReport(ptr_, idx, r.SSID, r.BSSID, alt_id, r.level);
            idx++;
        }
        onWifiReportEnd(ptr_);
    }

    /**
     * Every status report from the receivers and the network callback goes through here to the
     * native side.
     */
    private void reportNetworkState(int status, String bssid) {
        onWifiReportStatus(ptr_, bssid, status);
    }

    @Override
    public void onPermissionUserDecision(boolean is_permission_granted) {
        // Stored first because getScanResults checks this field; a denial also stops later scan
        // broadcasts from being reported.
        is_permission_granted_ = is_permission_granted;
        if (is_permission_granted) {
            List<ScanResult> results = getScanResults();
            if (!results.isEmpty()) {
                reportScanResults(results);
            }
        }
    }

    /**
     * Returns the name of a NetworkInfo.State, or "unhandled" for any value without a case.
     */
    private String dbgStringFromState(NetworkInfo.State astate) {
        String state_str = "unhandled";
        switch(astate) {
            case CONNECTED: {
                state_str = "CONNECTED";
            } break;
            case CONNECTING: {
                state_str = "CONNECTING";
            } break;
            case DISCONNECTING: {
                state_str = "DISCONNECTING";
            } break;
            case DISCONNECTED: {
                state_str = "DISCONNECTED";
            } break;
            case SUSPENDED: {
                state_str = "SUSPENDED";
            } break;
            case UNKNOWN: {
                state_str = "UNKNOWN";
            } break;
            default: {
                break;
            }
        }
        return state_str;
    }

    /**
     * Returns the name of a NetworkInfo.DetailedState, or "unhandled" for any value without a
     * case.
     */
    private String dbgStringFromDetailState(NetworkInfo.DetailedState astate) {
        String state_str = "unhandled";
        switch(astate) {
            case DISCONNECTED: {
                state_str = "DISCONNECTED";
            } break;
            case SCANNING: {
                state_str = "SCANNING";
            } break;
            case CONNECTING: {
                state_str = "CONNECTING";
            } break;
            case AUTHENTICATING: {
                state_str = "AUTHENTICATING";
            } break;
            case CONNECTED: {
                state_str = "CONNECTED";
            } break;
            case DISCONNECTING: {
                state_str = "DISCONNECTING";
            } break;
            case FAILED: {
                state_str = "FAILED";
            } break;
            case BLOCKED: {
                state_str = "BLOCKED";
            } break;
            case CAPTIVE_PORTAL_CHECK: {
                state_str = "CAPTIVE_PORTAL_CHECK";
            } break;
            case IDLE: {
                state_str = "IDLE";
            } break;
            case OBTAINING_IPADDR: {
                state_str = "OBTAINING_IPADDR";
            } break;
            case SUSPENDED: {
                state_str = "SUSPENDED";
            } break;
            case VERIFYING_POOR_LINK: {
                state_str = "VERIFYING_POOR_LINK";
            } break;
            default: {
                break;
            }
        }
        return state_str;
    }

    /**
     * Returns the name of a SupplicantState, or "unhandled" for any value without a case.
     */
    private String dbgStringFromSupplicantState(SupplicantState astate) {
        String state_str = "unhandled";
        switch(astate) {
            case ASSOCIATED: {
                state_str = "ASSOCIATED";
            } break;
            case ASSOCIATING: {
                state_str = "ASSOCIATING";
            } break;
            case AUTHENTICATING: {
                state_str = "AUTHENTICATING";
            } break;
            case COMPLETED: {
                state_str = "COMPLETED";
            } break;
            case DISCONNECTED: {
                state_str = "DISCONNECTED";
            } break;
            case DORMANT: {
                state_str = "DORMANT";
            } break;
            case FOUR_WAY_HANDSHAKE: {
                state_str = "FOUR_WAY_HANDSHAKE";
            } break;
            case GROUP_HANDSHAKE: {
                state_str = "GROUP_HANDSHAKE";
            } break;
            case INACTIVE: {
                state_str = "INACTIVE";
            } break;
            case INTERFACE_DISABLED: {
                state_str = "INTERFACE_DISABLED";
            } break;
            case INVALID: {
                state_str = "INVALID";
            } break;
            case SCANNING: {
                state_str = "SCANNING";
            } break;
            case UNINITIALIZED: {
                state_str = "UNINITIALIZED";
            } break;
            default: {
                break;
            }
        }
        return state_str;
    }
}
