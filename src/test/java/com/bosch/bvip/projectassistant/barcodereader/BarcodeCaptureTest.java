/*
 * Drives the barcode scanning screen end to end with a simulated camera. The main activity starts
 * the screen for a result, passing request id 11, a limit on distinct MACs and the texts to show.
 * The tests make the preview surface appear so the camera opens, then feed synthetic NV21 preview
 * frames holding generated codes and read the shown MAC and count. The screen finishes when the
 * limit is reached or OK is pressed. Its result, routed back through the main activity, reaches
 * native as onCodeRead with the raw code texts. Flash, pinch zoom, a lost camera and a denied
 * permission are also covered.
 */
package com.bosch.bvip.projectassistant.barcodereader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.bvip.projectassistant.MainActivity;
import com.bosch.bvip.projectassistant.R;
import com.bosch.host.NativeEngine;
import com.bosch.host.Start;
import com.bosch.host.SystemPermissionDialog;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureTest {

    /**
     * One MAC is written with colons after a prefix, the other as twelve bare hex digits after a
     * prefix.
     */
    private static final String QR_MAC = "SN AA:BB:CC:DD:EE:FF";
    private static final String DATA_MATRIX_MAC = "S/N+0011AABBCCDD";

    private MainActivity app;
    private ShadowActivity.IntentForResult request;
    /**
     * Kept so that a test can pause and resume the screen after setup.
     */
    private ActivityController<BarcodeCaptureActivity> screenController;

    @Before
    public void startApp() throws Exception {
        app = (MainActivity) Start.launch().get();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // A back-facing camera is registered at id 0 for the screen to open.
        ShadowCamera.addCameraInfo(0, back);
        NativeEngine.clear();
    }

    private static void idle() {
        // Runs the tasks posted to the main looper, so UI updates from detection land before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private BarcodeCaptureActivity openScreen(int max) {
        // The texts passed include the title, MAC label, no-MAC placeholder, count label and
        // denial message that the tests assert later.
        app.scanBarCode(11L, max, "Scan cameras", "MAC:", "No MAC", "Count:", "No camera access",
                "Not ready", "Low storage", "OK");
        request = shadowOf(app).getNextStartedActivityForResult();
        // setup() takes the screen through create, start and resume, with the captured request
        // intent carrying the arguments.
        screenController = Robolectric.buildActivity(BarcodeCaptureActivity.class, request.intent).setup();
        idle();
        return screenController.get();
    }

    /**
     * The preview's surface appears; the camera then opens.
     */
    private static Camera surfaceAppears(BarcodeCaptureActivity screen) {
        SurfaceView surface = (SurfaceView) ((ViewGroup) screen.findViewById(R.id.preview)).getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The camera is read by reflection from private fields of the screen's camera source, once
        // the surface callback has opened it.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "cameraSource_"), "camera_");
    }

    private static void show(Camera camera, BarcodeFormat format, String text) throws Exception {
        show(camera, format, text, true);
    }

    /**
     * A 640x480 NV21 preview frame showing the code in its centre, or in its top left corner.
     */
    private static void show(Camera camera, BarcodeFormat format, String text, boolean centred) throws Exception {
        // A width and height of 0 ask the writer for its smallest matrix, one bit per module,
        // which the loop below scales up.
        BitMatrix code = new MultiFormatWriter().encode(text, format, 0, 0);
        int width = 640, height = 480, scale = 4;
        // NV21 holds a full-size luma plane followed by interleaved chroma at a quarter of the
        // resolution, so 640 by 480 needs 640 * 480 * 3 / 2 = 460800 bytes.
        byte[] frame = new byte[width * height * 3 / 2];
        // Luma 0xff makes the frame white and chroma 0x80 is neutral, so the image is grey-scale.
        Arrays.fill(frame, (byte) 0xff);
        Arrays.fill(frame, width * height, frame.length, (byte) 0x80);
        // For a matrix 33 modules wide, centring gives left = (640 - 132) / 2 = 254. An uncentred
        // code sits at 0, 0 in the corner.
        int left = centred ? (width - code.getWidth() * scale) / 2 : 0;
        int top = centred ? (height - code.getHeight() * scale) / 2 : 0;
        for (int y = 0; y < code.getHeight() * scale; y++) {
            for (int x = 0; x < code.getWidth() * scale; x++) {
                // Each module becomes a 4 by 4 block, and a dark module sets its luma to 0, which
                // is black.
                if (code.get(x / scale, y / scale)) {
                    frame[(top + y) * width + left + x] = 0;
                }
            }
        }
        // The frame goes to the camera's preview callback, and idling lets the detection result
        // reach the views.
        shadowOf(camera).invokePreviewCallback(frame);
        idle();
    }

    private static String text(BarcodeCaptureActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static MotionEvent touch(int action, float... xy) {
        // Coordinates come in x, y pairs, one pair per pointer, and pointers get ids 0, 1 and so
        // on.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the pointer count, properties and coordinates, the arguments give zero meta and
        // button state, precision 1, device 0, no edge flags, source 0 and no flags.
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /**
     * Pinch out: the span grows from 300 to 424 pixels.
     */
    private static void pinchOut(BarcodeCaptureActivity screen) {
        screen.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 200));
        // The shifted index marks pointer 1 as the one going down, 200 pixels to the right of the
        // first finger.
        screen.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 60, 200, 260, 200));
        // The first move widens the horizontal gap to 300. The second also spreads the fingers 150
        // up and down, so the span becomes the hypotenuse of 300 and 300, about 424.
        screen.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 200, 310, 200));
        screen.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 10, 50, 310, 350));
        screen.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 50, 310, 350));
    }

    // job 19
    @Test
    public void distinctMacsAreCountedUntilTheLimitAndReachTheEngine() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With a limit of 2, the screen finishes when the second distinct MAC is found.
        BarcodeCaptureActivity screen = openScreen(2);
        assertEquals("Scan cameras", screen.getTitle().toString());
        assertEquals("MAC:", text(screen, R.id.detectedCodeLabel));
        assertEquals("Count:", text(screen, R.id.numMACsLabel));
        assertEquals("No MAC", text(screen, R.id.detectedCodeValue));
        Camera camera = surfaceAppears(screen);

        show(camera, BarcodeFormat.QR_CODE, QR_MAC);
        // Colons are shown as dashes. A second identical frame leaves the count at 1.
        assertEquals("AA-BB-CC-DD-EE-FF", text(screen, R.id.detectedCodeValue));
        assertEquals("1", text(screen, R.id.numMACsValue));
        show(camera, BarcodeFormat.QR_CODE, QR_MAC);
        assertEquals("1", text(screen, R.id.numMACsValue));
        // The bare digits after the prefix are grouped into six dashed pairs, and reaching two
        // distinct MACs finishes the screen.
        show(camera, BarcodeFormat.DATA_MATRIX, DATA_MATRIX_MAC);
        assertEquals("00-11-AA-BB-CC-DD", text(screen, R.id.detectedCodeValue));
        assertEquals("2", text(screen, R.id.numMACsValue));
        assertTrue(screen.isFinishing());

        // Handing the screen's result to the main activity forwards it to native with request id
        // 11 and the raw texts in scan order, not the dashed forms.
        shadowOf(app).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        assertEquals(Arrays.asList(11L, Arrays.asList(QR_MAC, DATA_MATRIX_MAC)), NativeEngine.calls("onCodeRead").get(0).args);
    }

    @Test
    public void okReturnsTheCodesSoFarAndTheFlashAndPinchDriveTheCamera() throws Exception {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The flash feature, flash modes and zoom parameters are set up so that the flash button
        // and the pinch gesture have something to act on, with zoom steps 0 to 2.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        BarcodeCaptureActivity screen = openScreen(5);
        Camera camera = surfaceAppears(screen);
        Camera.Parameters parameters = camera.getParameters();
        shadowOf(parameters).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
        parameters.set("zoom-supported", "true");
        parameters.set("max-zoom", "2");
        parameters.set("zoom-ratios", "100,150,200");
        parameters.set("zoom", "0");
        camera.setParameters(parameters);

        // Text that holds no MAC leaves the placeholder shown.
        show(camera, BarcodeFormat.QR_CODE, "HELLO");
        assertEquals("No MAC", text(screen, R.id.detectedCodeValue));
        // outside the detection window a code doesn't count
        show(camera, BarcodeFormat.QR_CODE, QR_MAC, false);
        assertEquals("0", text(screen, R.id.numMACsValue));

        // Each click toggles between torch and off, and swaps the button icon to match.
        screen.findViewById(R.id.flashlight_btn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_white_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.flashlight_btn)).getDrawable()).getCreatedFromResId());
        screen.findViewById(R.id.flashlight_btn).performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.ic_flash_off_white_24dp,
                shadowOf(((android.widget.ImageView) screen.findViewById(R.id.flashlight_btn)).getDrawable()).getCreatedFromResId());

        pinchOut(screen);
        // Pinching out raises the zoom by one step, from 0 to 1.
        assertEquals(1, camera.getParameters().getZoom());

        show(camera, BarcodeFormat.QR_CODE, QR_MAC);
        // The floating button ends the scan early with success and returns the MACs found so far.
        screen.findViewById(R.id.fab).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(CommonStatusCodes.SUCCESS, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList(QR_MAC),
                shadowOf(screen).getResultIntent().getStringArrayListExtra(BarcodeCaptureActivity.BarcodeResultId));
    }

    @Test
    public void aPinchAfterTheCameraFailedToRestartChangesNothing() {
        shadowOf(app.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity screen = openScreen(5);
        surfaceAppears(screen);
        // the back camera is gone when the screen comes back
        screenController.pause();
        ShadowCamera.clearCameraInfo();
        screenController.resume();

        pinchOut(screen);
        assertFalse(screen.isFinishing());
    }

    @Test
    public void aDeniedCameraShowsTheDenialWhoseOkFinishesTheScreen() {
        BarcodeCaptureActivity screen = openScreen(2);
        // Without a granted camera permission, the screen asks for it as soon as it opens.
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        SystemPermissionDialog.answer(screen, false);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No camera access", shadowOf(dialog).getMessage().toString());
        // The dialog's positive button finishes the screen, and idling lets the finish run.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void macsAreFoundSeparatedOrBareAndShownWithDashes() {
        // Codes are fed straight to the detection handler here, so no permission or camera is
        // needed. A limit of 10 keeps the screen open.
        BarcodeCaptureActivity screen = openScreen(10);
        String[][] cases = {
            {"SN aa-bb-cc-dd-ee-ff", "aa-bb-cc-dd-ee-ff"},
            // a dash that doesn't start a MAC is passed over
            {"ID-7 AA:BB:CC:DD:EE:01", "AA-BB-CC-DD-EE-01"},
            {"S/N_0011AABBCCD2 x", "00-11-AA-BB-CC-D2"},
            // bare digits need a separator or the text's end on both sides
            {"X0011AABBCCDD", "No MAC"},
            {"0011AABBCCDDEE", "No MAC"},
            // a separated MAC wins over a bare one
            {"0011AABBCCD3 AA:BB:CC:DD:EE:02", "AA-BB-CC-DD-EE-02"},
            // the same digits in another case count again
            {"AABBCCDDEEFF", "AA-BB-CC-DD-EE-FF"},
        };
        for (String[] c : cases) {
            screen.handleDetectedCode(c[0]);
            // On failure the assertion message is the input text.
            assertEquals(c[0], c[1], text(screen, R.id.detectedCodeValue));
        }
        // After the cases, five distinct MACs have been counted. The two "No MAC" inputs add
        // nothing, the bare MAC next to a separated one is skipped, and upper- and lower-case
        // forms count separately. This repeat of the first case adds none.
        screen.handleDetectedCode("SN aa-bb-cc-dd-ee-ff");
        assertEquals("5", text(screen, R.id.numMACsValue));
    }
}
