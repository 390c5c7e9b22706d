/*
 * Runs a native activity and connects it to Java-side services. It loads the native libraries
 * named in the activity's metadata. It installs a focusable full-window view that owns the soft
 * keyboard and text input, and it forwards layout, insets, keys, locale, frame ticks and picked
 * files to static native callbacks. Requests coming from native code, such as edit state,
 * immersion or status bar style, are wrapped in Runnables and posted to the UI thread. On each
 * global layout the keyboard view measures the visible display frame and derives insets and a
 * content rectangle, reporting only values that changed. A listener on the decor view re-applies
 * sticky immersive flags when the system bars reappear, unless multi-window mode disallows it.
 */
package com.bosch.app_toolkit;

import android.app.NativeActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.LocaleList;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.text.InputType;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.bosch.foundation.ApplicationContext;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The activity itself is the frame callback, the permission-result callback and a global-layout
 * listener, so it passes itself to Choreographer and to the view tree observer. Its own
 * onGlobalLayout defers to NativeActivity only while no keyboard view exists.
 */
public class MainActivity extends NativeActivity
        implements ActivityCompat.OnRequestPermissionsResultCallback,
                   android.view.Choreographer.FrameCallback,
                   android.view.ViewTreeObserver.OnGlobalLayoutListener,
                   com.bosch.foundation.ApplicationContext.PermissionServices,
                   com.bosch.foundation.ApplicationContext.DialogServices
{
    /**
     * Shared by the nested classes' log calls as well as the activity's own.
     */
    private static String TAG = "MainActivity";

    /**
     * Full-window, focusable content view that reports itself as a text editor so the IME attaches
     * to it. It tracks keyboard visibility from IME result codes and turns each global layout into
     * size, inset and content-rect callbacks. It also relays edits from the text input plugin to
     * native code, keyed by inputClient_.
     */
    static class KeyboardResponderView extends View
            implements ViewTreeObserver.OnGlobalLayoutListener,
            com.bosch.app_toolkit.textstorage.InputConnectionAdaptor.TextStorage
    {
        /**
         * Written only by the IME result receiver. While true, onGlobalLayout stops re-reading the
         * visible frame and instead shifts the stored one.
         */
        private boolean keyboardVisible_ = false;
        /**
         * The last system window insets recorded by onApplyWindowInsets. onGlobalLayout uses them
         * as the baseline when it derives the content rectangle.
         */
        private int lastInsetLeft_ = 0;
        private int lastInsetTop_ = 0;
        private int lastInsetRight_ = 0;
        private int lastInsetBottom_ = 0;
        private InputMethodManager inputMgr_;
        /**
         * Held weakly, so every use calls get() and checks the result for null first.
         */
        private WeakReference<MainActivity> activity_;
        private com.bosch.app_toolkit.textstorage.TextInputPlugin inputPlugin_;

        /**
         * The last values sent to native code. The notify methods compare against them to suppress
         * duplicate callbacks.
         */
        private class LayoutState {
            public int windowX;
            public int windowY;
            public int windowWidth;
            public int windowHeight;
            public int contentX;
            public int contentY;
            public int contentWidth;
            public int contentHeight;
            public int insetLeft;
            public int insetTop;
            public int insetRight;
            public int insetBottom;

            public LayoutState() {
                invalidate();
            }
            /**
             * Positions and insets become -1 and sizes become 0. The first layout with real,
             * nonnegative insets therefore differs from these values and gets reported.
             */
            public void invalidate() {
                insetLeft = -1;
                insetTop = -1;
                insetRight = -1;
                insetBottom = -1;
                contentX = -1;
                contentY = -1;
                contentWidth = 0;
                contentHeight = 0;
                windowX = -1;
                windowY = -1;
                windowWidth = 0;
                windowHeight = 0;
            }
        }
        /**
         * The visible display frame captured while the keyboard is hidden. While the keyboard is
         * shown, the live frame would exclude the keyboard area, so onGlobalLayout moves this rect
         * along with the view instead of re-reading it.
         */
        Rect fullWindowRect_ = new Rect(0, 0, 0, 0);
        /**
         * Set when keyboard visibility flips. It is consumed at the end of the next
         * onGlobalLayout, so native code hears about the keyboard only after that pass's size and
         * inset reports.
         */
        private boolean needsKeyboardNotification_ = false;

        private LayoutState layout_ = new LayoutState();

        @SuppressWarnings("deprecation")
        public KeyboardResponderView(MainActivity activity) {
            super(activity);
            inputMgr_ = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Maps IME result codes onto keyboardVisible_. The UNCHANGED codes also count, so the
            // flag resyncs even when a show or hide request had no effect. Only an actual flip
            // calls onKeyboardVisibilityChanged.
            inputResultReceiver = new ResultReceiver(null) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    super.onReceiveResult(resultCode, resultData);
                    switch (resultCode) {
                        case InputMethodManager.RESULT_UNCHANGED_SHOWN:
                        case InputMethodManager.RESULT_SHOWN:
                            if (!keyboardVisible_) {
                                keyboardVisible_ = true;
                                onKeyboardVisibilityChanged(keyboardVisible_);
                            }

                            break;
                        case InputMethodManager.RESULT_HIDDEN:
                        case InputMethodManager.RESULT_UNCHANGED_HIDDEN:
                            if (keyboardVisible_) {
                                keyboardVisible_ = false;
                                onKeyboardVisibilityChanged(keyboardVisible_);
                            }
                            break;
                    }
                }
            };

            activity_ = new WeakReference<>(activity);

            setFocusable(true);
            setFocusableInTouchMode(true);

            getViewTreeObserver().addOnGlobalLayoutListener(this);

            // Lays the view out behind the system bars, so their size shows up as insets rather
            // than as a smaller view.
            setSystemUiVisibility(SYSTEM_UI_FLAG_LAYOUT_STABLE | SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | SYSTEM_UI_FLAG_IMMERSIVE | SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

            requestFocus();

            inputPlugin_ = new com.bosch.app_toolkit.textstorage.TextInputPlugin(this, this);
            initializeEditing(0, false);
        }

        @Override
        public void updateEditingState(String text, int selectionStart, int selectionEnd, int composingStart, int composingEnd) {
            if(inputClient_ != 0) {
                onTextStorageUpdateEditingState(inputClient_, text, selectionStart, selectionEnd, composingStart, composingEnd);
            }
        }

        @Override
        public void editingDone() {
            if(inputClient_ != 0) {
                onTextStorageEditingDone(inputClient_);
            }
        }

        /**
         * Native identifier of the field being edited. 0 means no client and silences both
         * callbacks.
         */
        private long inputClient_;

        /**
         * Restarts the plugin's editing session only when the client or the password mode changed.
         * For no client or a password field it then resets the text to empty with the caret at 0,
         * zeroing inputClient_ during the push. Example: moving from client 5 to password client 7
         * begins a password session and clears the text; repeating (7, true) skips the restart but
         * clears again.
         */
        public void initializeEditing(long clientId, boolean isPassword) {
            if(inputPlugin_ == null) return;
            if(inputClient_ != clientId || isPassword != inputPlugin_.isPassword()) {
                inputClient_ = clientId;
                inputPlugin_.beginTextInputEditing(isPassword);
            }

            if(clientId == 0 || isPassword) {
                inputClient_ = 0;
                inputPlugin_.setTextInputEditingState(this, new com.bosch.app_toolkit.textstorage.TextInputPlugin.TextEditState("", 0, 0));
                inputClient_ = clientId;
            }
        }
        /**
         * Stamp counter for queued edit-state updates. setEditingState applies a request only if
         * its stamp is still the newest.
         */
        private volatile int taskId_ = 0;

        /**
         * Synchronized, because the increment is read-modify-write and callers run on native
         * threads. The volatile field lets the UI thread see the newest value.
         */
        public synchronized int registerTaskId() {
            return ++taskId_;
        }

        /**
         * Runs on the UI thread. An update is dropped if the client changed or a newer task was
         * registered in the meantime. Example: stamps 3 and 4 are queued; task 3 sees taskId_ == 4
         * and is skipped, and only 4 applies.
         */
        public void setEditingState(long clientId, int taskId,  String text, int selectionStart, int selectionEnd) {
            if(inputPlugin_ == null) return;
            if(inputClient_ == clientId && taskId == taskId_) {
                long oldClientId = inputClient_;
                inputClient_ = 0;
                inputPlugin_.setTextInputEditingState(this, new com.bosch.app_toolkit.textstorage.TextInputPlugin.TextEditState(text, selectionStart, selectionEnd));
                inputClient_ = oldClientId;
            }
        }

        @Override
        protected void finalize() throws Throwable {
            ViewTreeObserver obs = getViewTreeObserver();
            if(obs != null) {
                obs.removeOnGlobalLayoutListener(this);
            }
            super.finalize();
        }

        @Override
        public boolean onKeyPreIme (int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                hideKeyboard();
                return false;
            } else {
                return super.dispatchKeyEvent(event);
            }
        }

        private ResultReceiver inputResultReceiver;
        /**
         * Captures the visible frame before showing the keyboard, while it is still unobscured, as
         * the baseline for insets. Visibility itself is confirmed later, through
         * inputResultReceiver.
         */
        public void showKeyboard() {
            if(!keyboardVisible_) {
                getWindowVisibleDisplayFrame(fullWindowRect_);
            }
            inputMgr_.showSoftInput(this, 0, inputResultReceiver);
        }

        public void hideKeyboard() {
            inputMgr_.hideSoftInputFromWindow(getWindowToken(), 0, inputResultReceiver);
        }

        /**
         * Only sets a flag. The native keyboard callback is deferred to onGlobalLayout so that it
         * follows the resized layout's reports.
         */
        private void onKeyboardVisibilityChanged(boolean visible) {
            Log.v(TAG, "**** keyboard changed to " + (visible ? "visible" : "hidden"));

            needsKeyboardNotification_ = true;
        }

        @Override
        public void onWindowSystemUiVisibilityChanged(int visible) {
            super.onWindowSystemUiVisibilityChanged(visible);
        }

        /**
         * Records the window origin and size and returns whether any of them changed. The size is
         * sent to native code on each call with positive width and height, whether or not it
         * changed. The result forces the inset report in onGlobalLayout.
         */
        public boolean notifySizeChanged(int x, int y, int width, int height) {
            boolean layoutChanged =
                    layout_.windowWidth != width
                    || layout_.windowHeight != height
                    || layout_.windowX != x
                    || layout_.windowY != y;
            layout_.windowX = x;
            layout_.windowY = y;
            layout_.windowWidth = width;
            layout_.windowHeight = height;
            if(width > 0 && height > 0) {
                onWindowSizeChanged(width, height);
            }
            return layoutChanged;
        }

        /**
         * Unless forced, does nothing when all four insets equal the stored ones. It returns
         * whether it reported, and onGlobalLayout uses that result to force the content report, so
         * a size change cascades through both.
         */
        public boolean notifyInsetsChanged(int left, int top, int right, int bottom, boolean force) {
            if(!force && left == layout_.insetLeft && top == layout_.insetTop && right == layout_.insetRight && bottom == layout_.insetBottom) {
                return false;
            }
            layout_.insetLeft = left;
            layout_.insetTop = top;
            layout_.insetRight = right;
            layout_.insetBottom = bottom;
            onWindowInsetsChanged(left, top, right, bottom);
            return true;
        }

        /**
         * Uses the same change check as notifyInsetsChanged and stores the rectangle before
         * calling native code.
         */
        public boolean notifyContentChanged(int left, int top, int width, int height, boolean force) {
            if(!force && left == layout_.contentX && top == layout_.contentY && width == layout_.contentWidth && height == layout_.contentHeight) {
                return false;
            }
            layout_.contentX = left;
            layout_.contentY = top;
            layout_.contentWidth = width;
            layout_.contentHeight = height;
            onWindowContentRectChanged(left, top, width, height);
            return true;
        }

        @Override
        public void onGlobalLayout () {
            Log.v(TAG, "*** onGlobalLayout (KeyboardResponderView)");

            MainActivity activity = activity_.get();
            if(activity != null) {
                // Copies the current orientation into the value native code reads, so it matches
                // the layout being reported.
                activity.onViewWillLayout();
            }

            int[] location = new int[2];
            getLocationOnScreen(location);
            int currentHeight = getHeight();
            int currentWidth = getWidth();
            // While the keyboard is hidden, the frame is read fresh. While it is shown, the frame
            // is re-anchored only if the view moved or resized, keeping each frame edge's offset
            // from the view's old edge.
            if(!keyboardVisible_) {
                getWindowVisibleDisplayFrame(fullWindowRect_);
            } else {
                if( currentHeight != layout_.windowHeight
                        || currentWidth != layout_.windowWidth
                        || location[0] != layout_.windowX
                        || location[1] != layout_.windowY) {

                    // Example: old view at (0,0), 1080x2000, frame (0,80,1080,1900). This gives
                    // widthDiff 0, heightDiff 100, topDiff 80 and leftDiff 0. If the view becomes
                    // 1080x1800, the frame becomes (0,80,1080,1700).
                    int widthDiff = layout_.windowWidth - (fullWindowRect_.right-layout_.windowX);
                    int heightDiff = layout_.windowHeight - (fullWindowRect_.bottom-layout_.windowY);
                    int topDiff = fullWindowRect_.top - layout_.windowY;
                    int leftDiff = fullWindowRect_.left - layout_.windowX;

                    fullWindowRect_.left = location[0] + leftDiff;
                    fullWindowRect_.top = location[1] + topDiff;
                    fullWindowRect_.right = location[0] + currentWidth - widthDiff;
                    fullWindowRect_.bottom = location[1] + currentHeight - heightDiff;
                }
            }

            // A changed size forces the inset report, which in turn forces the content report.
            boolean sizeNotified = notifySizeChanged(location[0], location[1], currentWidth, currentHeight);

            if(currentWidth > 0 && currentHeight > 0) {
                // If the frame is empty or inverted, the code falls back to the system insets from
                // onApplyWindowInsets and reports the whole view as content.
                if(fullWindowRect_.top >= fullWindowRect_.bottom || fullWindowRect_.left >= fullWindowRect_.right) {
                    boolean insetsNotified = notifyInsetsChanged(lastInsetLeft_, lastInsetTop_, lastInsetRight_, lastInsetBottom_, sizeNotified);
                    notifyContentChanged(0, 0, currentWidth, currentHeight, insetsNotified);
                } else {
                    // Each inset is the distance from a view edge to the frame edge. Example: view
                    // at (0,0), 1080x2000, frame (0,80,1080,1900) gives top 80, bottom 100, left 0
                    // and right 0.
                    int insetTop = fullWindowRect_.top - location[1];
                    int insetLeft = fullWindowRect_.left - location[0];
                    int insetBottom = currentHeight - (fullWindowRect_.bottom - location[1]);
                    // The content rect is offset by the system inset minus the frame inset on each
                    // side. With lastInsetTop_ 80 and insetTop 80 the content y is 0. With
                    // lastInsetBottom_ 100 and insetBottom 100 the height stays 2000.
                    int insetRight = currentWidth - (fullWindowRect_.right - location[0]);
                    // inform about insets
                    boolean insetsNotified = notifyInsetsChanged(insetLeft, insetTop, insetRight, insetBottom, sizeNotified);
                    // inform about content
                    notifyContentChanged(lastInsetLeft_-insetLeft, lastInsetTop_-insetTop,
                            currentWidth - (lastInsetLeft_-insetLeft) - (lastInsetRight_-insetRight),
                            currentHeight - (lastInsetTop_-insetTop) - (lastInsetBottom_-insetBottom),
                            insetsNotified);
                }
            } else {
                // inform about insets
                notifyInsetsChanged(0, 0, 0, 0, sizeNotified);
            }

            // Sent last, so native code already has this pass's geometry when it learns the
            // keyboard state.
            if(needsKeyboardNotification_) {
                needsKeyboardNotification_ = false;
                onKeyboardStateChanged(keyboardVisible_);
            }
        }

        @Override
        public WindowInsets onApplyWindowInsets(WindowInsets insets) {
            Log.v(TAG, "**** Insets changed");
            lastInsetLeft_ = insets.getSystemWindowInsetLeft();
            lastInsetTop_ = insets.getSystemWindowInsetTop();
            lastInsetRight_ = insets.getSystemWindowInsetRight();
            lastInsetBottom_ = insets.getSystemWindowInsetBottom();
            return insets;
        }

        @Override
        public void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
        }

        /**
         * Empty hook, called from VisibiliyListener with each new decor visibility.
         */
        public void onDecorationVisibilityChanged(int visibility, View view) {
        }

        @Override
        public InputConnection onCreateInputConnection (EditorInfo attrs) {
            Log.v(TAG, "*** onCreateInputConnection");
            InputConnection conn = null;
            if(inputPlugin_ != null) {
                conn = inputPlugin_.createInputConnection(this, attrs);
            }
            if(conn == null) {
                attrs.hintText = "";
                attrs.initialCapsMode = 0;
                attrs.initialSelStart = -1;
                attrs.initialSelEnd = -1;
                attrs.label = "";
                attrs.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_DONE;

                // From API 26 on, also asks the IME not to learn from what is typed.
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    attrs.imeOptions |= EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING;
                }

                attrs.inputType = EditorInfo.TYPE_NULL;

                MainActivity activity = activity_.get();
                if(activity != null) {
                    // When the default input method id ends with the checked suffix, input
                    // switches from TYPE_NULL to visible-password text without suggestions.
                    String inputMethod = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
                    if(inputMethod != null && inputMethod.endsWith(".SamsungKeypad")) {
                        Log.v(TAG, "*** onCreateInputConnection: Enabling Samsung Keypad workaround!");
                        attrs.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                    }
                }

                conn = new BaseInputConnection(this, false);
            }
            return conn;
        }

        @Override
        public boolean onCheckIsTextEditor() {
            Log.v(TAG, "*** onCheckIsTextEditor");
            return true;
        }


    }

    /**
     * Keeps the decor view in sticky immersive mode only when immersion is both requested
     * (stickyImmersion_) and allowed (allowStickyImmersion_, which the activity turns off in
     * multi-window mode). Turning it off restores the decor's original flags.
     */
    private class VisibiliyListener implements View.OnSystemUiVisibilityChangeListener
    {
        private WeakReference<View> decorView_;
        private KeyboardResponderView keyboardView_;
        /**
         * Decor flags captured at construction. They are restored whenever immersion is switched
         * off.
         */
        private int defaultVisibility_;
        private boolean stickyImmersion_;
        private boolean allowStickyImmersion_;

        /**
         * Registers itself as the decor's listener, then runs the handler once with the current
         * flags so the initial state takes effect.
         */
        public VisibiliyListener(View decorView, KeyboardResponderView keyboardView) {
            decorView_ = new WeakReference<>(decorView);
            keyboardView_ = keyboardView;
            defaultVisibility_ = decorView.getSystemUiVisibility();
            stickyImmersion_ = false;
            allowStickyImmersion_ = true;
            decorView.setOnSystemUiVisibilityChangeListener(this);
            onSystemUiVisibilityChange(defaultVisibility_);
        }

        /**
         * Only records the permission. Nothing is reapplied until makeSticky or the next
         * visibility change.
         */
        public void allowStickyImmersion(boolean allow) {
            allowStickyImmersion_ = allow;
        }

        /**
         * Acts only on a change of the request. Enabling while disallowed takes the else branch
         * and restores the default flags.
         */
        public void enableStickyImmersion(boolean enable) {
            if(stickyImmersion_ != enable) {
                stickyImmersion_ = enable;
                if(stickyImmersion_ && allowStickyImmersion_) {
                    makeSticky();
                } else {
                    View view = decorView_.get();
                    if(view != null) {
                        view.setSystemUiVisibility(defaultVisibility_);
                    }
                }
            }
        }

        /**
         * Passes the effective state to enableStickyImmersion. That acts only when sticky was
         * requested but is not allowed; the request is then cleared and the default flags
         * restored.
         */
        public void refreshStickyImmersion() {
            enableStickyImmersion(isStickyImmersion());
        }

        public boolean isStickyImmersion() {
            return stickyImmersion_ && allowStickyImmersion_;
        }

        /**
         * Returns whether the flags were applied. They hide the status and navigation bars and lay
         * content out behind them, and the bars reappear only temporarily on a swipe.
         */
        public boolean makeSticky() {
            View view = decorView_.get();
            if(view != null && isStickyImmersion()) {
                Log.v(TAG, "*** make it sticky (KeyboardResponderView)");
                int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                view.setSystemUiVisibility(uiOptions);
                return true;
            }
            return false;
        }

        @Override
        public void onSystemUiVisibilityChange(int visibility) {
            View view = decorView_.get();
            if(keyboardView_ != null && view != null) {
                keyboardView_.onDecorationVisibilityChanged(visibility, view);
            }
            // The FULLSCREEN bit clears when the bars are shown, for example after focus changes
            // or a dialog. Immersion is then re-applied.
            if(isStickyImmersion()) {
                // Restore immersion once the view has left fullscreen.
                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                   makeSticky();
                }
            }
        }
    }

    /**
     * The requested immersion state. It is written only inside the UI-thread task of
     * enableImmersiveSticky and read by onCreate for the new listener.
     */
    private boolean isImmersiveStickyEnabled_;


    private VisibiliyListener visibilityListener_;

    private KeyboardResponderView keyboardInputHandler_;

    /**
     * Static entry points implemented by the libraries that onCreate loads. Calling one before
     * loading throws UnsatisfiedLinkError.
     */
    static public native void onOpenFile(int id, String uri);

    static public native void onKeyboardStateChanged(boolean visible);

    static public native void onWindowSizeChanged(int width, int height);

    static public native void onWindowInsetsChanged(int left, int top, int right, int bottom);

    static public native void onWindowContentRectChanged(int x, int y, int width, int height);

    static public native boolean onBackButton();

    static public native boolean onUnicodeInput(int unichar);

    static public native boolean onUnicodeMultipleInput(String chars);

    static public native void onTextStorageUpdateEditingState(
            long clientId,
            String text,
            int selectionStart,
            int selectionEnd,
            int composingStart,
            int composingEnd
    );

    static public native void onTextStorageEditingDone(long clientId);

    static public native void onInitLocale(String locale, boolean c24Hour);

    static public native void onUriScheme(String uri);

    /**
     * userPtr is the value stored by enableChoreographer, passed back unchanged each frame.
     */
    static public native void onPostRedraw(long userPtr, long frameTimeNanos);

    /**
     * data is the value given to showOpenFileDialog. cancelled is true with a null uri on any
     * outcome other than a successful pick.
     */
    static public native void onFilePickerResult(long data, boolean cancelled, String uri);



    /**
     * Empty hook, run after a matching permission handler has been notified.
     */
    public void onPermissionHandled(PermissionHandler sender, boolean isGranted) {
    }

    /**
     * Empty hook. requestAlertDialog invokes it on the UI thread.
     */
    public void showAlertDialog(String displayMessage, String callbackTitle, DialogInterface.OnClickListener listener) {
    }

    /**
     * Base class with a no-op callback. Registered instances see every activity result before the
     * activity handles its own request codes.
     */
    static public class ActivityResultHandler {
        public void onActivityResult(int requestCode, int resultCode, Intent data) { }
    }

    private List<ActivityResultHandler> activityResultHandler_;

    public MainActivity() {
        Log.v(TAG, "Creating MainActivity");
        isImmersiveStickyEnabled_ = false;
        activityResultHandler_ = new ArrayList<>();
    }

    /**
     * useChoreographer_ gates reposting in doFrame. choreographerSupported_ is set once by the
     * probe in onCreate.
     */
    private boolean useChoreographer_ = false;
    private boolean choreographerSupported_ = false;
    private long choreographerCbUsrPtr_ = 0;


    /**
     * Returns whether frame callbacks are available; if they are not, the request is ignored.
     * Enabling drops any pending post and starts a new chain on the UI thread, where
     * Choreographer.getInstance is bound.
     */
    public boolean enableChoreographer(long userPtr, boolean enable) {
        if(choreographerSupported_) {
            useChoreographer_ = enable;
            choreographerCbUsrPtr_ = userPtr;
            if(enable) {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run() {
                        // Choreographer.getInstance is per thread, so the callback is posted from
                        // the UI thread. A pending post is dropped first, so one chain runs at a
                        // time. Disabling posts nothing; doFrame just stops reposting.
                        Choreographer.getInstance().removeFrameCallback(MainActivity.this);
                        Choreographer.getInstance().postFrameCallback(MainActivity.this);
                    }
                });
            }

        }
        return choreographerSupported_;
    }

    /**
     * Callable from any thread. The arguments are copied into the task through init, and the view
     * is touched only on the UI thread.
     */
    public void initializeTextStorageEditing(long clientId, boolean isPassword) {
        if(keyboardInputHandler_ == null) return;

        Runnable task = new Runnable() {
            private long _id;
            private boolean _pwd;
            public Runnable init(long id, boolean pwd) {
                _id = id;
                _pwd = pwd;
                return this;
            }
            @Override
            public void run() {
                keyboardInputHandler_.initializeEditing(_id, _pwd);
            }
        }.init(clientId, isPassword);

        runOnUiThread(task);
    }

    /**
     * The task id is registered here on the calling thread, before posting, so ids follow call
     * order. Queued tasks that are older than the newest id are skipped when they run.
     */
    public void setTextStorageEditingState(long clientId, String text, int selectionStart, int selectionEnd) {
        if(keyboardInputHandler_ == null) return;

        Runnable task = new Runnable() {
            private long _id;
            int _taskId;
            String _text;
            int _selectionStart;
            int _selectionEnd;
            public Runnable init(long id, int taskId, String text, int selectionStart, int selectionEnd) {
                _id = id;
                _taskId = taskId;
                _text = text;
                _selectionStart = selectionStart;
                _selectionEnd = selectionEnd;
                return this;
            }
            @Override
            public void run() {
                keyboardInputHandler_.setEditingState(_id, _taskId, _text, _selectionStart, _selectionEnd);
            }
        }.init(clientId, keyboardInputHandler_.registerTaskId(), text, selectionStart, selectionEnd);

        runOnUiThread(task);
    }


    protected String okButtonTitle_;
    protected String cancelButtonTitle_;

    /**
     * Only stores the two labels supplied by the caller.
     */
    public void setUITranslations(String okButton, String cancelButton) {
        okButtonTitle_ = okButton;
        cancelButtonTitle_ = cancelButton;
    }

    /**
     * Posts the showAlertDialog hook to the UI thread, passing this activity as the context.
     */
    public void requestAlertDialog(
            final String message,
            final String okButtonTitle,
            final DialogInterface.OnClickListener listener
    ) {

        Runnable task = new Runnable() {
            private Context _ctx = null;
            public Runnable init(Context ctx) {
                _ctx = ctx;
                return this;
            }
            @Override
            public void run() {
                ((MainActivity) _ctx).showAlertDialog(message, okButtonTitle, listener);
            }
        }.init(this);

        runOnUiThread(task);
    }

    /**
     * NEW_TASK starts the viewer as its own task. No check is made that any activity handles the
     * URI.
     */
    public void startIntentByURL(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Skips paths that are missing or not regular files, as well as files FileProvider rejects
     * (those are logged). Returns how many files were attached. With zero files no intent is
     * started and 0 is returned.
     */
    public int shareFiles(String mimeType, String message, String title, String[] filePaths) {
        ArrayList<Uri> filesToSend = new ArrayList<>();
        for(String filePath : filePaths) {
            File file = new File(filePath);
            if(file.exists() && file.isFile()) {
                try {
                    // append a Uri that the receiving application can access
                    filesToSend.add(FileProvider.getUriForFile(this, getPackageName(), file));
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "File cannot be shared: " + file.toString());
                }
            }
        }

        // Several files use SEND_MULTIPLE with a URI list; exactly one uses SEND with a single
        // stream.
        Intent intent = null;
        if(filesToSend.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);
        } else if(filesToSend.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, filesToSend.get(0));
        }

        if(intent != null) {
            intent.setType(mimeType);
            // Grants the receiving app read access to the content URIs. Text and subject are added
            // only when non-empty.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if(message != null && !message.isEmpty()) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            if(title != null && !title.isEmpty()) {
                intent.putExtra(Intent.EXTRA_SUBJECT, title);
            }
            startActivity(Intent.createChooser(intent, ""));
        }

        return filesToSend.size();
    }

    /**
     * Starts WebviewActivity with the URL under the extra key "lifp".
     */
    public void openFileInWebview(String url)
    {
        Intent intent = new Intent(this, WebviewActivity.class);
        intent.putExtra("lifp", url);
        startActivity(intent);
    }

    /**
     * Caller-supplied value held until the picker returns. It is saved in the instance state so it
     * survives recreation of the activity.
     */
    private long file_dialog_native_ptr_ = 0;

    /**
     * Request codes for startActivityForResult. Only the open code is handled in onActivityResult.
     */
    private static final int OPEN_FILE_DIALOG_ACTION_CODE = 1000;
    private static final int SAVE_FILE_DIALOG_ACTION_CODE = 1001;

    public void showOpenFileDialog(long data, String allowedMIME)
    {
        file_dialog_native_ptr_ = data;

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        String selectedMime = "*/*";
        if(allowedMIME != null) {
            String[] mimeTypes = allowedMIME.split("\\|");
            if(mimeTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            } else {
                selectedMime = allowedMIME;
            }
        }

        intent.setType(selectedMime);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

        startActivityForResult(intent, OPEN_FILE_DIALOG_ACTION_CODE);
    }

    /**
     * Only RESULT_OK with a data URI counts as a pick. Any other code, or a missing URI, is
     * reported as cancelled.
     */
    private void onOpenFileDialogResult(int resultCode, Intent data) {
        if(resultCode == RESULT_CANCELED) {
            onFilePickerResult(file_dialog_native_ptr_, true, null);
        } else if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri uri = data.getData();
            onFilePickerResult(file_dialog_native_ptr_, false, uri.toString());
        } else {
            onFilePickerResult(file_dialog_native_ptr_, true, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        for(ActivityResultHandler handler : activityResultHandler_) {
            handler.onActivityResult(requestCode, resultCode, data);
        }

        switch (requestCode) {
            case OPEN_FILE_DIALOG_ACTION_CODE:
                onOpenFileDialogResult(resultCode, data);
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handlers stay registered until removed. remove drops only the first equal entry.
     */
    public void addActivityResultHandler(ActivityResultHandler handler) {
        activityResultHandler_.add(handler);
    }

    public void removeActivityResultHandler(ActivityResultHandler handler) {
        activityResultHandler_.remove(handler);
    }

    /**
     * Requires onCreate to have created the keyboard view.
     */
    public void showKeyboard() {
        Log.v(TAG, "*** call showKeyboard");
        keyboardInputHandler_.showKeyboard();
    }

    public void hideKeyboard() {
        Log.v(TAG, "*** call hideKeyboard");
        keyboardInputHandler_.hideKeyboard();
    }



    /**
     * Callable from any thread. The state is compared and changed on the UI thread, and the
     * listener is updated only when the value actually changes.
     */
    public void enableImmersiveSticky(boolean enable)
    {
        Runnable msg = new Runnable() {
            private boolean _enable = false;
            public Runnable init(boolean enable) {
                _enable = enable;
                return this;
            }
            public void run() {
                if(isImmersiveStickyEnabled_ != _enable) {
                    isImmersiveStickyEnabled_ = _enable;
                    if(visibilityListener_ != null) {
                        visibilityListener_.enableStickyImmersion(_enable);
                    }
                }
            }
        }.init(enable);
        runOnUiThread(msg);
    }

    public boolean isImmersiveSticky() {
        return isImmersiveStickyEnabled_;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // Saves the file dialog value under "nfds", which onCreate restores.
        outState.putLong("nfds", file_dialog_native_ptr_);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        ApplicationContext.setContext(this);
        isDestroyed_ = false;

        try {
            ActivityInfo appInfo = getPackageManager()
                    .getActivityInfo(getIntent().getComponent(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                String libDepList = appInfo.metaData.getString("com.bosch.app-toolkit.app.lib_deps");
                if (libDepList != null) {
                    // Splits the list on ';' and loads the entries in order before the main
                    // library. For example, "a;b" loads a, then b.
                    String[] libDeps = libDepList.split("\\;");
                    for (String lib : libDeps) {
                        System.loadLibrary(lib);
                    }
                }
                System.loadLibrary(appInfo.metaData.getString("android.app.lib_name"));
            }
        } catch (Exception e) {
        }

        // Probes Choreographer by posting this activity. Success marks it supported, and doFrame
        // does nothing until enableChoreographer turns it on.
        try {
            Choreographer.getInstance().postFrameCallback(this);
            Log.v(TAG, "Choreographer supported.");
            choreographerSupported_ = true;
        } catch (Exception e) {
            Log.v(TAG, "Installing Choreographer callback failed.");
        }

        super.onCreate(savedInstanceState);

        View page_view = findViewById(android.R.id.content);

        if(page_view != null) {
            // Detaches this activity from the content view's layout listener; the keyboard view
            // handles layout instead.
            page_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        }

        keyboardInputHandler_ = new KeyboardResponderView(this);

        setContentView(keyboardInputHandler_);
        // The keyboard starts hidden, and the window resizes when it shows, which onGlobalLayout
        // then turns into insets.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        View decorView = getWindow().getDecorView();

        visibilityListener_ = new VisibiliyListener(decorView, keyboardInputHandler_);
        // Multi-window mode disallows sticky immersion from the start.
        visibilityListener_.allowStickyImmersion(!isMultiWindowMode());
        visibilityListener_.enableStickyImmersion(isImmersiveStickyEnabled_);

        boolean is24Hour = DateFormat.is24HourFormat(this);
        Locale currentLocale = null;
        // Up to API 23 the single configured locale is used; later the first locale in the list.
        // The tag is language-country, such as "en-US", or "en-" when the country is empty.
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.M) {
            currentLocale = getResources().getConfiguration().locale;
        } else {
            LocaleList currentLocaleList = getResources().getConfiguration().getLocales();
            if(currentLocaleList.size() > 0) {
                currentLocale = currentLocaleList.get(0);
            }
        }

        if(currentLocale != null) {
            onInitLocale(currentLocale.getLanguage() + "-" + currentLocale.getCountry(), is24Hour);
        }

        // Both orientation copies start equal. currentOrientation_ follows configuration changes,
        // and synchronizedOrientation_ catches up on the next layout.
        synchronizedOrientation_ = currentOrientation_ = getResources().getConfiguration().orientation;
        hardwareKeyboard_ = getResources().getConfiguration().hardKeyboardHidden;

        systemOrientation_ = getScreenOrientation();
        // -1 means the user has not set an orientation, which lets updateSystemRotation track the
        // system orientation.
        userOrientation_ = -1;

        if(savedInstanceState != null) {
            file_dialog_native_ptr_ = savedInstanceState.getLong("nfds");
        }
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if(useChoreographer_) {
            onPostRedraw(choreographerCbUsrPtr_, frameTimeNanos);
            Choreographer.getInstance().postFrameCallback(this);
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Hides the soft keyboard whenever the activity leaves the foreground.
        hideKeyboard();

    }

    private boolean isDestroyed_;

    @Override
    protected void onResume()
    {
        super.onResume();

        // Refreshes the system orientation, which may have changed while the activity was paused.
        updateSystemRotation();

        if(keyboardInputHandler_ != null) {
            keyboardInputHandler_.requestFocus();
        }

        // handle URI if intent contains one
        Intent intent = getIntent();
        // The URI is cleared after being forwarded, so a later resume does not deliver it again.
        Uri uri = intent.getData();
        if(uri != null) {
            onUriScheme(uri.toString());
            intent.setData(null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so the following onResume forwards its URI.
        setIntent(intent);
    }

    /**
     * Handlers created by addPermissionHandler. onRequestPermissionsResult matches results against
     * them, and onDestroy invalidates them.
     */
    private List<PermissionHandler> permissionSubscribers_ = new ArrayList<>();

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            // update sticky visibility:
            if(visibilityListener_ != null) {
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibilityListener_);
                visibilityListener_.makeSticky();
            }
        }

        if(keyboardInputHandler_ != null && hasFocus) {
            keyboardInputHandler_.requestFocus();
        }
    }

    /**
     * isInMultiWindowMode exists only above API 23; older versions report false.
     */
    public boolean isMultiWindowMode() {
        if(android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.M) {
            return isInMultiWindowMode();
        }
        return false;
    }

    @Override
    public void onMultiWindowModeChanged (boolean isInMultiWindowMode){
        super.onMultiWindowModeChanged(isInMultiWindowMode);
        Log.v(TAG, "*** onMultiWindowModeChanged: " + isInMultiWindowMode);
        if(visibilityListener_ != null) {
            visibilityListener_.allowStickyImmersion(!isInMultiWindowMode);
            if(!isInMultiWindowMode){
                visibilityListener_.makeSticky();
            }
        }
    }

    @Override
    protected void onDestroy() {
        for(PermissionHandler permission : permissionSubscribers_) {
            permission.invalidate();
        }
        permissionSubscribers_.clear();

        try {
            Choreographer.getInstance().removeFrameCallback(this);
        } catch (Exception e) {

        }


        isDestroyed_ = true;
        super.onDestroy();
        ApplicationContext.setContext(null);
    }

    /**
     * Creates and registers a handler, then returns the result of its own requestPermission call.
     */
    public boolean requestPermission(
            com.bosch.foundation.ApplicationContext.IPermissionCallback callback,
            String permission,
            String infoText
    ) {
        return addPermissionHandler(callback, permission, infoText).requestPermission();
    }

    public PermissionHandler addPermissionHandler(
            com.bosch.foundation.ApplicationContext.IPermissionCallback sender,
            String permission,
            String infoText
    ) {
        PermissionHandler handler = new PermissionHandler(sender, permission, infoText, this);
        permissionSubscribers_.add(handler);
        return handler;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        PermissionHandler matchingHdl = null;

        for(PermissionHandler hdl : permissionSubscribers_) {
            if(hdl.getTag() == requestCode) {
                matchingHdl = hdl;
                break;
            }
        }

        if(matchingHdl != null) {
            boolean isGranted = false;
            if(grantResults.length > 0) {
                isGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            }

            matchingHdl.notify(isGranted);
            onPermissionHandled(matchingHdl, isGranted);
        }
    }

    @Override
    public void onGlobalLayout()
    {
        Log.v(TAG, "*** onGlobalLayout");
        if(keyboardInputHandler_ == null) {
            super.onGlobalLayout();
        }
    }

    /**
     * currentOrientation_ changes as soon as the configuration does. synchronizedOrientation_
     * copies it only when the next layout begins, so getCurrentOrientation matches the geometry
     * native code has been sent.
     */
    private int synchronizedOrientation_;
    private int currentOrientation_;
    private int hardwareKeyboard_;

    public void onViewWillLayout() {
        synchronizedOrientation_ = currentOrientation_;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }


    private void onDeviceOrientationChanged() {
        Log.v(TAG, "*** onDeviceOrientationChanged");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if(currentOrientation_ != newConfig.orientation) {
            onDeviceOrientationChanged();

            currentOrientation_ = newConfig.orientation;
            updateSystemRotation();
        }


        if(newConfig.hardKeyboardHidden != hardwareKeyboard_) {
            hardwareKeyboard_ = newConfig.hardKeyboardHidden;

            if(newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_NO) {
                Log.d(TAG, "** keyboard connected");
            } else if(newConfig.hardKeyboardHidden == Configuration.KEYBOARDHIDDEN_YES) {
                Log.d(TAG, "** keyboard disconnected");
            }

            if(visibilityListener_ != null) {
                visibilityListener_.refreshStickyImmersion();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    public int getCurrentOrientation() {
        return synchronizedOrientation_;
    }


    private int systemOrientation_;
    private int userOrientation_;


    /**
     * 1 requests user portrait, 2 user landscape, and any other value unspecified. When the value
     * changes to 0, the recorded system orientation is requested first. The mapped target is
     * requested last in every case.
     */
    public void setUserOrientation(int orientation) {
        int targetOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        switch(orientation) {
            case 1:
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT;
                break;
            case 2:
                targetOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE;
                break;
        }
        if(userOrientation_ != orientation) {
            userOrientation_ = orientation;
            if(userOrientation_ == 0) {
                // return to system orientation:
                if(systemOrientation_ != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                    setRequestedOrientation(systemOrientation_);
                }
            }
        }
        setRequestedOrientation(targetOrientation);
    }


    /**
     * Tracks the system orientation only while no user orientation is set (0 or -1). An unknown
     * reading keeps the previous value.
     */
    private void updateSystemRotation() {
        if(userOrientation_ <= 0) {
            int newOrientation = getScreenOrientation();
            if(newOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                systemOrientation_ = newOrientation;
            }
        }
    }

    @SuppressWarnings("deprecation")
    private int getScreenOrientation() {
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        WindowManager windowManager = getWindowManager();
        if(windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            if(display != null) {
                int rotation = display.getRotation();
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;

                if((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width ||
                        (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height) {
                    switch(rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        default:
                            Log.e(TAG, "Unknown screen orientation.");
                            break;
                    }
                } else {
                    switch(rotation) {
                        case Surface.ROTATION_0:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                            break;
                        case Surface.ROTATION_90:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                            break;
                        case Surface.ROTATION_180:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                            break;
                        case Surface.ROTATION_270:
                            orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                            break;
                        default:
                            Log.e(TAG, "Unknown screen orientation.");
                            break;
                    }
                }
            }
        }

        Log.e(TAG, "Screen orientation: " + orientation);
        return orientation;
    }


    private static final int LIGHT_STATUS_BAR_BIT = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;

    /**
     * Style 1 clears the light-status-bar flag, and any other value sets it. The flags are read on
     * the calling thread but applied on the UI thread.
     */
    public void setStatusBarStyle(int style) {
        View decor = getWindow().getDecorView();
        if(decor != null) {
            int viewVisibility = decor.getSystemUiVisibility();

            switch (style) {
                case 1: // dark status bar
                    viewVisibility = viewVisibility & ~LIGHT_STATUS_BAR_BIT;
                    break;
                case 0: // default
                default:
                    viewVisibility = viewVisibility | LIGHT_STATUS_BAR_BIT;
                    break;
            }

            Runnable msg = new Runnable() {
                private int _flag;
                public Runnable init(int flag) {
                    _flag = flag;
                    return this;
                }
                public void run() {
                    getWindow().getDecorView().setSystemUiVisibility(_flag);
                }
            }.init(viewVisibility);
            runOnUiThread(msg);
        }
    }

    /**
     * Real display size including system decorations; it stays (0,0) only if the call fills
     * nothing.
     */
    public Point getDisplaySize() {
        Point realSize = new Point(0, 0);
        final WindowManager manager = getWindowManager();
        //noinspection ConstantConditions
        manager.getDefaultDisplay().getRealSize(realSize);
        return realSize;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
            MainActivity.onUnicodeInput(event.getUnicodeChar());
        } else if(event.getAction() == KeyEvent.ACTION_MULTIPLE) {
            MainActivity.onUnicodeMultipleInput(event.getCharacters());
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onBackPressed() {
        if(!onBackButton()) {
            moveTaskToBack(false);
        }
    }
}
