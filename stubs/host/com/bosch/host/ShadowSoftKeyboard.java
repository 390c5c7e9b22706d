// Stand-in for the device's input method: it answers each show and hide request through the
// request's result receiver, as an input method does, on top of Robolectric's own record of the
// keyboard's visibility.
package com.bosch.host;

import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

@Implements(InputMethodManager.class)
public class ShadowSoftKeyboard extends ShadowInputMethodManager {

    @Implementation
    @Override
    protected boolean showSoftInput(View view, int flags, ResultReceiver resultReceiver) {
        answer(resultReceiver, true, InputMethodManager.RESULT_SHOWN, InputMethodManager.RESULT_UNCHANGED_SHOWN);
        return super.showSoftInput(view, flags, resultReceiver);
    }

    @Implementation
    @Override
    protected boolean hideSoftInputFromWindow(IBinder windowToken, int flags, ResultReceiver resultReceiver) {
        answer(resultReceiver, false, InputMethodManager.RESULT_HIDDEN, InputMethodManager.RESULT_UNCHANGED_HIDDEN);
        return super.hideSoftInputFromWindow(windowToken, flags, resultReceiver);
    }

    private void answer(ResultReceiver resultReceiver, boolean visible, int changed, int unchanged) {
        if (resultReceiver != null) {
            resultReceiver.send(isSoftInputVisible() == visible ? unchanged : changed, null);
        }
    }
}
