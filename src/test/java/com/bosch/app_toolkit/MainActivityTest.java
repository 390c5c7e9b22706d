/*
 * Robolectric tests that drive MainActivity, as launched by Start.launch, and check what reaches
 * the native engine through the calls NativeEngine records. They cover key input, frame callbacks,
 * window size and orientation, system UI flags, dialogs, permission requests, shared files, the
 * file picker, data URIs and activity results. Each test starts from a cleared call record and
 * reads calls by name with NativeEngine.calls and lastArgs.
 */
package com.bosch.app_toolkit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bosch.foundation.ApplicationContext;
import com.bosch.host.NativeEngine;
import com.bosch.host.Start;
import com.bosch.host.SystemPermissionDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<? extends Activity> controller;
    private MainActivity activity;

    @Before
    public void startApp() throws Exception {
        // Clearing after launch drops the calls made during startup, so the counts below cover
        // only the test's own steps.
        controller = Start.launch();
        activity = (MainActivity) controller.get();
        NativeEngine.clear();
    }

    /**
     * Runs every task queued on the main looper, which is where posted UI work and dialog clicks
     * wait.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // job 3
    @Test
    public void keysGoToTheEngineAndADeclinedBackMovesTheTaskBack() {
        // A KEYCODE_A down event is sent as the code point 97. The characters constructor makes an
        // ACTION_MULTIPLE event whose whole string is sent in one call.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A));
        activity.dispatchKeyEvent(new KeyEvent(0, "xy", 0, 0));
        assertEquals(Arrays.asList((Object) (int) 'a'), NativeEngine.lastArgs("onUnicodeInput"));
        assertEquals(Arrays.asList((Object) "xy"), NativeEngine.lastArgs("onUnicodeMultipleInput"));

        // Back needs both down and up. The engine is asked once and does not take the press, so
        // the task moves to the background without the activity finishing.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(1, NativeEngine.calls("onBackButton").size());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    // job 4
    @Test
    public void framesReachTheEngineWhileTheChoreographerIsEnabled() {
        // a second enable, before any frame ran, doesn't double the frames
        activity.enableChoreographer(77L, true);
        assertTrue(activity.enableChoreographer(77L, true));
        // each task of the looper is one frame
        for (int i = 0; i < 3; i++) {
            // runOneTask runs one posted frame callback at a time, so three tasks give exactly
            // three onPostRedraw calls, each carrying handle 77.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        List<NativeEngine.Call> frames = NativeEngine.calls("onPostRedraw");
        assertEquals(3, frames.size());
        assertEquals(77L, frames.get(0).args.get(0));
        // The second argument is the frame time, which must grow from one frame to the next.
        assertTrue((Long) frames.get(1).args.get(1) > (Long) frames.get(0).args.get(1));

        // After disabling, idle runs every pending task, and the count must stay at 3.
        activity.enableChoreographer(77L, false);
        idle();
        assertEquals(3, NativeEngine.calls("onPostRedraw").size());
    }

    // job 5
    @Test
    public void systemUiAndOrientationFollowTheEngine() {
        View decor = activity.getWindow().getDecorView();
        int sticky = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        // The three flags are checked together through a mask, since other flags may also be set
        // on the decor.
        activity.enableImmersiveSticky(true);
        assertTrue(activity.isImmersiveSticky());
        assertEquals(sticky, decor.getSystemUiVisibility() & sticky);
        activity.enableImmersiveSticky(false);
        assertFalse(activity.isImmersiveSticky());
        assertEquals(0, decor.getSystemUiVisibility() & sticky);

        // Style 0 sets the light status bar flag and style 1 clears it.
        activity.setStatusBarStyle(0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        activity.setStatusBarStyle(1);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        // Engine codes: 2 is user landscape, 1 is user portrait and 0 is unspecified.
        activity.setUserOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        activity.setUserOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT, activity.getRequestedOrientation());
        activity.setUserOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());

        // 320x470 is the default Robolectric screen size, in portrait.
        assertEquals(new Point(320, 470), activity.getDisplaySize());
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getCurrentOrientation());
    }

    @Test
    public void aNewOrientationIsReportedOnlyFromTheNextLayout() {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change alone leaves the reported orientation as it was; only the next
        // global layout picks up landscape.
        controller.configurationChange(landscape);
        assertEquals(Configuration.ORIENTATION_PORTRAIT, activity.getCurrentOrientation());

        activity.getWindow().getDecorView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getCurrentOrientation());
    }

    @Test
    public void multiWindowModeSuspendsStickyImmersionUntilItEnds() {
        View decor = activity.getWindow().getDecorView();
        activity.enableImmersiveSticky(true);
        // Entering multi-window mode while sticky is requested suspends it, so the flag is not
        // restored when the system shows the bars.
        activity.onMultiWindowModeChanged(true);
        // the system shows the bars
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        // Leaving multi-window mode reapplies sticky at once, and from then on the flag is
        // restored each time the bars reappear.
        activity.onMultiWindowModeChanged(false);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        decor.setSystemUiVisibility(0);
        decor.dispatchSystemUiVisibilityChanged(0);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    @Test
    public void anUnchangedLayoutResendsOnlyTheSizeAndAResizeSendsAllThree() {
        View keyboardView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the content view gets a layout whose size hasn't changed, so only
        // onWindowSizeChanged goes out, with the default 320x470.
        keyboardView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals("[onWindowSizeChanged(320, 470)]", NativeEngine.calls().toString());

        // Resizing to 300x400, and clearing before the layout, makes the next layout send size,
        // insets and content rect once each.
        keyboardView.layout(0, 0, 300, 400);
        NativeEngine.clear();
        keyboardView.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(Arrays.asList(300, 400), NativeEngine.lastArgs("onWindowSizeChanged"));
        assertEquals(1, NativeEngine.calls("onWindowInsetsChanged").size());
        assertEquals(1, NativeEngine.calls("onWindowContentRectChanged").size());
    }

    // job 6
    @Test
    public void alertDialogShowsTheMessageWithOkAndCancel() {
        final List<Integer> clicks = new ArrayList<>();
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        // Only the Cancel translation shows here, because the positive button takes the text
        // passed to requestAlertDialog.
        activity.setUITranslations("OK", "Cancel");
        activity.requestAlertDialog("Disk full", "Retry", listener);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Project Assistant", shadowOf(dialog).getTitle().toString());
        assertEquals("Disk full", shadowOf(dialog).getMessage().toString());
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The click is delivered through the main looper, so idle runs it before the list is
        // checked; BUTTON_POSITIVE is -1.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(DialogInterface.BUTTON_POSITIVE), clicks);

        // The static ApplicationContext call reaches the same activity and shows a new dialog.
        ApplicationContext.showAlertDialog("Location off", "Settings", listener);
        assertEquals("Location off", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // job 7
    @Test
    public void permissionRequestsReachTheSystemAndTheAnswerReachesTheCallback() {
        final List<Boolean> answers = new ArrayList<>();
        ApplicationContext.IPermissionCallback callback = new ApplicationContext.IPermissionCallback() {
            @Override
            public void onPermissionUserDecision(boolean result) {
                answers.add(result);
            }
        };
        // Camera isn't granted yet, so the call returns false, shows the info text in a dialog and
        // waits; SystemPermissionDialog.answer delivers the user's choice.
        assertFalse(activity.requestPermission(callback, Manifest.permission.CAMERA, "Needed for scanning"));
        SystemPermissionDialog.answer(activity, false);
        assertEquals(Arrays.asList(false), answers);
        assertEquals("Needed for scanning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The static route also returns false and asks the system for exactly the camera
        // permission; granting it appends true to the answers.
        assertFalse(ApplicationContext.requestPermission(callback, Manifest.permission.CAMERA, "Needed for scanning"));
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        SystemPermissionDialog.answer(activity, true);
        assertEquals(Arrays.asList(false, true), answers);

        // a held permission is answered at once, with no request
        assertTrue(activity.requestPermission(callback, Manifest.permission.CAMERA, ""));
    }

    @Test
    public void aResultReachesOnlyItsOwnHandlerAndAnEmptyOneCountsAsDenied() {
        final List<String> answers = new ArrayList<>();
        PermissionHandler first = activity.addPermissionHandler(new ApplicationContext.IPermissionCallback() {
            @Override
            public void onPermissionUserDecision(boolean result) {
                answers.add("first " + result);
            }
        }, Manifest.permission.CAMERA, "");
        PermissionHandler second = activity.addPermissionHandler(new ApplicationContext.IPermissionCallback() {
            @Override
            public void onPermissionUserDecision(boolean result) {
                answers.add("second " + result);
            }
        }, Manifest.permission.CAMERA, "");
        // Each handler gets the next request tag, and the tag is what routes a result to its own
        // handler.
        assertEquals(first.getTag() + 1, second.getTag());

        // Empty result arrays count as denied, and because the tag belongs to second, first is
        // never called.
        activity.onRequestPermissionsResult(second.getTag(), new String[0], new int[0]);
        assertEquals(Arrays.asList("second false"), answers);
        // an empty info text shows no dialog
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // job 8
    @Test
    public void aUrlStartsAViewIntent() {
        activity.startIntentByURL("https://example.com/help");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/help"), started.getData());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    // job 9
    @Test
    public void sharingOffersTheExistingFilesThroughTheFileProvider() throws IOException {
        String first = newFile("a.txt");
        String second = newFile("b.txt");
        String missing = new File(activity.getFilesDir(), "missing.txt").getPath();

        // The missing file is skipped, so two of the three paths are shared and the count is 2.
        assertEquals(2, activity.shareFiles("text/plain", "Report", "Subject", new String[] {first, missing, second}));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("text/plain", send.getType());
        // Files under getFilesDir map to content URIs of the app's file provider, under its files
        // path, with read permission granted to the receiver.
        assertEquals(Arrays.asList(Uri.parse("content://com.bosch.bvip.projectassistant/files/a.txt"),
                Uri.parse("content://com.bosch.bvip.projectassistant/files/b.txt")),
                send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Report", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // A single file switches to ACTION_SEND with one stream, and an empty text or subject adds
        // no extra.
        assertEquals(1, activity.shareFiles("text/plain", "", "", new String[] {first}));
        send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.bosch.bvip.projectassistant/files/a.txt"), send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(send.hasExtra(Intent.EXTRA_TEXT));

        // When no file exists, nothing is started and 0 is returned.
        assertEquals(0, activity.shareFiles("text/plain", "", "", new String[] {missing}));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String newFile(String name) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileWriter writer = new FileWriter(file)) {
            // Each file's content is its own name, written only so that the file exists.
            writer.write(name);
        }
        return file.getPath();
    }

    // job 11
    @Test
    public void thePickedFileReachesTheEngineEvenAfterRecreation() {
        activity.showOpenFileDialog(42L, "image/png|text/plain");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.intent.getType());
        assertArrayEquals(new String[] {"image/png", "text/plain"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // The result goes to the recreated activity, and the engine still gets handle 42 from
        // before recreation, false for not cancelled, and the URI as a string.
        MainActivity recreated = (MainActivity) controller.recreate().get();
        shadowOf(recreated).callOnActivityResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/picked.png")));
        assertEquals(Arrays.asList(42L, false, "content://media/picked.png"), NativeEngine.lastArgs("onFilePickerResult"));

        // A single type is used directly, with no EXTRA_MIME_TYPES; a cancelled result reports
        // true and a null URI.
        recreated.showOpenFileDialog(43L, "text/plain");
        picker = shadowOf(recreated).getNextStartedActivityForResult();
        assertEquals("text/plain", picker.intent.getType());
        assertFalse(picker.intent.hasExtra(Intent.EXTRA_MIME_TYPES));
        shadowOf(recreated).callOnActivityResult(picker.requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(43L, true, null), NativeEngine.lastArgs("onFilePickerResult"));

        // a result without a URI picked nothing
        recreated.showOpenFileDialog(44L, "text/plain");
        // This reuses the request code from the previous pick. An OK result with no data URI is
        // reported like a cancel, for handle 44.
        shadowOf(recreated).callOnActivityResult(picker.requestCode, Activity.RESULT_OK, new Intent());
        assertEquals(Arrays.asList(44L, true, null), NativeEngine.lastArgs("onFilePickerResult"));
    }

    // job 12
    @Test
    public void aDataUriIsReportedOnceWhenStartedOrResumedWithIt() {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("assistant://project/7"));
        ActivityController<com.bosch.bvip.projectassistant.MainActivity> started =
                Robolectric.buildActivity(com.bosch.bvip.projectassistant.MainActivity.class, view).setup();
        // setup has already brought the activity to resumed with the intent, so this extra pause
        // and resume must not report the same URI again.
        started.pause().resume();
        assertEquals(1, NativeEngine.calls("onUriScheme").size());
        assertEquals(Arrays.asList("assistant://project/7"), NativeEngine.lastArgs("onUriScheme"));

        // A new intent carrying another URI is reported at the next resume, which raises the count
        // to 2.
        started.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("assistant://project/8")));
        started.pause().resume();
        assertEquals(Arrays.asList("assistant://project/8"), NativeEngine.lastArgs("onUriScheme"));
        assertEquals(2, NativeEngine.calls("onUriScheme").size());
    }

    // job 13
    @Test
    public void everyActivityResultHandlerSeesEachResultUntilRemoved() {
        final List<String> seen = new ArrayList<>();
        MainActivity.ActivityResultHandler first = new MainActivity.ActivityResultHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("first " + requestCode);
            }
        };
        MainActivity.ActivityResultHandler second = new MainActivity.ActivityResultHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                seen.add("second " + requestCode);
            }
        };
        activity.addActivityResultHandler(first);
        activity.addActivityResultHandler(second);
        // Handlers are called in the order they were added; after first is removed, only second
        // sees request 6.
        shadowOf(activity).callOnActivityResult(5, Activity.RESULT_OK, null);
        activity.removeActivityResultHandler(first);
        shadowOf(activity).callOnActivityResult(6, Activity.RESULT_OK, null);
        assertEquals(Arrays.asList("first 5", "second 5", "second 6"), seen);
    }
}
