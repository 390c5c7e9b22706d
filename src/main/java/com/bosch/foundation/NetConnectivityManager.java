package com.bosch.foundation;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.AsyncTask;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class NetConnectivityManager
{
  public static native void onStatusReport(long ptr, int type);

  // peer to the C++ side
  long ptr_ = 0;
  Context ctx_;
  ConnectivityManager con_mgr_;
  BroadcastReceiver receiver_;
  ConnectivityManager.NetworkCallback networkCallback_;
  boolean preferWifi_ = false;

  // Connectivity status values reported to the native side
  public static int STATUS_UNKNOWN      = 0;
  public static int STATUS_DISCONNECTED = 1;
  public static int STATUS_LAN          = 2;
  public static int STATUS_INTERNET     = 3;


  // Settings (system properties) that point the reachability probe at another host and port
  public static final String PROBE_HOST_SETTING = "com.bosch.foundation.probeHost";
  public static final String PROBE_PORT_SETTING = "com.bosch.foundation.probePort";

  /**
   * Reachability probe: a TCP connect to the probe host and port (8.8.8.8 and 53 unless the
   * settings say otherwise) with a 1500 ms timeout, run off the main thread; the result is
   * reported from onPostExecute on the main thread.
   */
  private class CheckInternetAccessTask extends AsyncTask<Void, Void, Boolean>
  {
    protected Boolean doInBackground(Void... params)
    {
      try
      {
        Socket socket = new Socket();
        socket.connect(new InetSocketAddress(System.getProperty(PROBE_HOST_SETTING, "8.8.8.8"),
                                             Integer.getInteger(PROBE_PORT_SETTING, 53)), 1500);
        socket.close();
        return true;
      }
      catch (IOException e)
      {
        /// Either there is a connection with no internet access
        /// or connection is turned off.
      }
      return false;
    }

    protected void onPostExecute(Boolean result)
    {
      // Any IOException, including a timeout, reports DISCONNECTED; this path never reports
      // STATUS_LAN.
      int status = result ? STATUS_INTERNET : STATUS_DISCONNECTED;
      onStatusReport(ptr_, status);
    }
  }

  /**
   * ptr is passed back unchanged to the native side with every status report.
   */
  public NetConnectivityManager(long ptr)
  {
    ptr_ = ptr;
    final Context ctx = ApplicationContext.getContext();
    ctx_ = ctx;
    // listening for network connectivity
    con_mgr_ = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
    receiver_ = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        reportState();
      }
    };
    // Each connectivity broadcast triggers a fresh report; onDestroy unregisters this receiver and
    // the network callback.
    ctx.registerReceiver(receiver_, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

    networkCallback_ = new ConnectivityManager.NetworkCallback()
    {
      @Override
      public void onAvailable(Network network)
      {
        // The request only matches wifi transport, so only wifi networks are bound here, and only
        // while wifi is preferred.
        if (preferWifi_)
        {
          con_mgr_.bindProcessToNetwork(network);
        }
      }
    };
    final NetworkRequest.Builder builder = new NetworkRequest.Builder();
    builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
    con_mgr_.registerNetworkCallback(builder.build(), networkCallback_);
  }

  public void onDestroy()
  {
    con_mgr_.unregisterNetworkCallback(networkCallback_);
    ctx_.unregisterReceiver(receiver_);
    receiver_ = null;
    ctx_      = null;
  }

  public void setForceNetworkWifi(boolean preferWifi)
  {
    preferWifi_ = preferWifi;
    Network forceThis = null;
    // When wifi is not preferred, forceThis stays null, so the bind below clears any earlier
    // binding. If several wifi networks exist, the last one found is bound.
    if (preferWifi)
    {
      for (final Network net : con_mgr_.getAllNetworks())
      {
        final NetworkInfo info = con_mgr_.getNetworkInfo(net);
        if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
        {
          forceThis = net;
        }
      }
    }
    con_mgr_.bindProcessToNetwork(forceThis);
  }

  private void reportState()
  {
    // get the connectivity status
    int status   = STATUS_DISCONNECTED;
    final NetworkInfo info = con_mgr_.getActiveNetworkInfo();
    final boolean connected = (info != null) && info.isConnectedOrConnecting();
    // The report for a connected network comes later from the probe task, not from this call.
    if (connected)
    {
      checkInternetAccess();
      return;
    }
    // reports back to the listener on the c++ side
    onStatusReport(ptr_, status);
  }

  private void checkInternetAccess()
  {
    CheckInternetAccessTask task = new CheckInternetAccessTask();
    task.execute();
  }

}
