/*
 * Keeps one process-wide activity, set through setContext, and forwards permission requests and
 * alert dialogs to it through its service interfaces. setContext must run before getContext,
 * requestPermission or showAlertDialog; until then the static fields are null.
 */
package com.bosch.foundation;

import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;

public class ApplicationContext
{
  // Callbacks for whatever events need to be implemented
  public interface PermissionServices
  {
    public boolean requestPermission(IPermissionCallback callback,
                                     String permission, String reason);
  };

  public interface IPermissionCallback
  {
    public void onPermissionUserDecision(boolean result);
  };

  public interface DialogServices
  {
    public void requestAlertDialog(String message, String okButtonTitle,
                                   DialogInterface.OnClickListener listener);
  };

  private static DialogServices     _dialog_services;
  private static PermissionServices _permission_services;
  private static NativeActivity     _singleton;

  public static Context getContext() { return _singleton; }

  public static void setContext(Context context)
  {
    // The one object fills all three fields, so it must be a NativeActivity that implements both
    // service interfaces; otherwise a cast throws ClassCastException.
    _singleton          = (NativeActivity)context;
    _permission_services = (PermissionServices)context;
    _dialog_services    = (DialogServices)context;
  }

  public static boolean requestPermission(IPermissionCallback callback,
                                          String permission, String reason)
  {
    // Returns the context implementation's result unchanged; the callback is passed through for it
    // to report the user's decision.
    return _permission_services.requestPermission(callback, permission, reason);
  }

  public static void showAlertDialog(String message, String okButtonTitle,
                                     DialogInterface.OnClickListener listener)
  {
    _dialog_services.requestAlertDialog(message, okButtonTitle, listener);
  }
}
