/*
 * Wraps a single runtime-permission request for an activity. requestPermission first checks
 * whether the permission is already held, and if it is not, posts a request to the activity's UI
 * thread. That request carries this instance's tag as its request code, so the result can later be
 * matched through getTag and handed on through notify. invalidate drops the activity and callback,
 * so later requests report false and later notifications do nothing.
 */
package com.bosch.app_toolkit;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.bosch.foundation.ApplicationContext;

public class PermissionHandler {

    public PermissionHandler(ApplicationContext.IPermissionCallback callback, String permission, String msg, Activity owner){
        callback_ = callback;
        permission_ = permission;
        // Every instance takes the current static counter value and then increments it, so the
        // first handler gets tag 0, the next gets 1, and so on.
        tag_ = _tag++;
        message_ = msg;
        owner_ = owner;
    }

    /**
     * request code identifying which permission request a result belongs to
     */
    private int tag_;

    public int getTag(){
        return tag_;
    }

    public String getMessage(){
        return message_;
    }

    /**
     * The decision is dropped when no callback was given or after invalidate has cleared it.
     */
    public void notify(boolean chosenToAllow){
        if (callback_!= null)
            callback_.onPermissionUserDecision(chosenToAllow);
    }

    /**
     * Returns true only when the permission is already granted. When a request is posted, it
     * returns false at once and the user's answer arrives later through notify. Exceptions are
     * logged and also yield false.
     */
    public boolean requestPermission(){
        boolean permissionGranted = false;
        if (owner_ != null) {
            try {
                int permissionCheck = ContextCompat.checkSelfPermission(owner_, permission_);

                if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                    permissionGranted = true;
                    Log.i(TAG, "permission already Granted");
                } else {
                    // The local class copies the activity, permission and tag into its own fields
                    // so the posted runnable carries them onto the UI thread.
                    class Task implements Runnable{
                        private Context _ctx;
                        private String _permission;
                        private int _tag;
                        public Task(Context ctx, String permission, int tag){
                            _ctx = ctx;
                            _permission = permission;
                            _tag = tag;
                        }

                        @Override
                        public void run() {
                            ((com.bosch.app_toolkit.MainActivity) _ctx).requestPermissions(new String[] {_permission}, _tag);

                        }
                    }
                    // The tag is passed as the request code so the result callback can find the
                    // handler that asked.
                    owner_.runOnUiThread(new Task(owner_, permission_, tag_));
                }
            } catch (Exception e) {
                Log.e(TAG, "Requesting permission failed: " + e.getMessage());
            }
        }
        return permissionGranted;
    }

    /**
     * After this call, requestPermission returns false without checking anything.
     */
    public void invalidate(){
        owner_ = null;
        callback_ = null;
    }

    private String message_;
    private String permission_;
    private Activity owner_;
    private static String TAG = "ActivityPermissionHandler";
    private ApplicationContext.IPermissionCallback callback_;
    private static int _tag = 0;
}
