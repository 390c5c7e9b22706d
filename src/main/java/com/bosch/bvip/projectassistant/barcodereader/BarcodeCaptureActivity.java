package com.bosch.bvip.projectassistant.barcodereader;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.bosch.bvip.projectassistant.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSource;
import com.google.android.gms.samples.vision.barcodereader.ui.camera.CameraSourcePreview;
import com.google.android.gms.samples.vision.barcodereader.ui.camera.GraphicOverlay;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Camera screen that reads QR and Data Matrix codes, counts each distinct MAC found in them once,
 * and returns the raw code strings under BarcodeResultId.
 */
public final class BarcodeCaptureActivity extends AppCompatActivity {

	private static final float REL_DETECTION_WINDOW_SIZE = 0.4f;
	private static final float MAX_ABS_DETECTION_WINDOW_SIZE = 400f;

	/**
	 * Keys for intent extras and for saved instance state; the caller uses these constants, not
	 * the literals.
	 */
	public static final String BarcodeResultId = "BaRe";
	public static final String ResultValue = "ReVa";
	public static final String AutoFocus = "AuFo";
	public static final String UseFlash = "UsFl";
	public static final String MaxNumResults = "MaRe";
	public static final String MacList = "MaLi";
	public static final String Title = "Titl";
	public static final String NoMacText = "NoMa";
	public static final String ResultLabelText = "ReLa";
	public static final String NumMacsText = "NuTe";
	public static final String NoCameraPermission = "NoCa";
	public static final String PlayServicesNotReadyYet = "PlRe";
	public static final String PlayServicesNotReadyLowStorage = "PlLo";
	public static final String OkButtonTitle = "OkBt";

	private static final String TAG = "Barcode-reader";

	// intent request code to handle updating play services if needed.
	private static final int RC_HANDLE_GMS = 9001;

	// permission request codes need to be < 256
	private static final int RC_HANDLE_CAMERA_PERM = 2;

	private CameraSource cameraSource_;
	private CameraSourcePreview cameraPreview_;
	private GraphicOverlay<BarcodeGraphic> graphicOverlay_;
	private FloatingActionButton okButton_;
	private FloatingActionButton flashlightButton_;
	private ScaleGestureDetector scaleGestureDetector_;
	/**
	 * Stays 1 when the caller gives no limit.
	 */
	private int maxNumCodes_ = 1;
	private TextView resultLabel_;
	private TextView resultValue_;
	private TextView numMacsLabel_;
	private TextView numMacsValue_;
	/**
	 * resultList_ holds the raw scanned strings and macList_ the bare MACs, one entry each per
	 * counted code. macList_ detects repeats, and resultList_ is what gets returned.
	 */
	private ArrayList<String> resultList_;
	private ArrayList<String> macList_;
	private String noMacFoundString_;
	private String noCameraPermissionString_;
	private String playServicesAreNotReadyYetString_;
	private String playServicesNotReadyLowStorageString_;
	private String okButtonTitle_;

	boolean isCameraPermissionGranted_ = false ;

	//==============================================================================================
	// Activity Methods
	//==============================================================================================

	private Handler uiThreadHandler = new Handler(){
		@Override
		public void handleMessage( Message message){
			Bundle bundle = message.getData();
			handleDetectedCode(bundle.getString( ResultValue));
		}
	};

	@Override
	protected void onSaveInstanceState( Bundle saveInstanceState)
	{
		super.onSaveInstanceState(saveInstanceState);
		// Restored in onCreate, so a rotation keeps the codes collected so far and the last shown
		// value.
		saveInstanceState.putStringArrayList( BarcodeResultId, resultList_);
		saveInstanceState.putStringArrayList( MacList, macList_);
		saveInstanceState.putInt( MaxNumResults, maxNumCodes_);
		saveInstanceState.putString( ResultValue, resultValue_.getText().toString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.barcode_capture);

		Toolbar myToolbar = (Toolbar) findViewById(R.id.customToolbar);
		setSupportActionBar(myToolbar);

		cameraPreview_ = (CameraSourcePreview) findViewById(R.id.preview);
		graphicOverlay_ = (GraphicOverlay) findViewById(R.id.graphicOverlay);
		resultLabel_ = (TextView) findViewById(R.id.detectedCodeLabel);
		resultValue_ = (TextView) findViewById(R.id.detectedCodeValue);
		numMacsLabel_ = (TextView) findViewById(R.id.numMACsLabel);
		numMacsValue_ = (TextView) findViewById(R.id.numMACsValue);
		okButton_ = (FloatingActionButton) findViewById(R.id.fab);
		flashlightButton_ = (FloatingActionButton) findViewById(R.id.flashlight_btn);
		// Same sizes as for the overlay further down, so preview and overlay use one detection
		// window.
		cameraPreview_.setRelDetectionRectSize( REL_DETECTION_WINDOW_SIZE, MAX_ABS_DETECTION_WINDOW_SIZE);

		okButton_.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putStringArrayListExtra(BarcodeResultId, resultList_);
				// The list may still be empty here; the caller gets it as is.
				setResult(CommonStatusCodes.SUCCESS, data);

				finish();
			}
		});

		if( getApplicationContext().getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)) {
			flashlightButton_.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View view) {
					if (cameraSource_ != null) {
						String FlashState = cameraSource_.getFlashMode();
						FloatingActionButton btn = (FloatingActionButton) view;
						if (FlashState == Camera.Parameters.FLASH_MODE_TORCH) {
							cameraSource_.setFlashMode( Camera.Parameters.FLASH_MODE_OFF);
							btn.setImageResource( R.drawable.ic_flash_off_white_24dp);
						}
						else {
							cameraSource_.setFlashMode( Camera.Parameters.FLASH_MODE_TORCH);
							btn.setImageResource( R.drawable.ic_flash_white_24dp);
						}
					}
				}
			});
		}
		else {
			flashlightButton_.setVisibility( View.GONE);
		}

		resultList_ = new ArrayList<String>();
		macList_ = new ArrayList<String>();

		graphicOverlay_.setRelDetectionRectSize( REL_DETECTION_WINDOW_SIZE, MAX_ABS_DETECTION_WINDOW_SIZE);
		graphicOverlay_.setBarCodeListener( new GraphicOverlay.IBarCodeListener<BarcodeGraphic>() {
			@Override
			public void onCodeDetected( BarcodeGraphic graphic) {
				if( graphic == null) {
					return;
				}

				Barcode barcode = graphic.getBarcode();
				if(barcode != null) {
					Message message = new Message();
					Bundle messageContent = new Bundle();
					messageContent.putString(ResultValue, barcode.displayValue);
					message.setData(messageContent);
					uiThreadHandler.sendMessage(message);
				}
				else {
					Log.d(TAG, "Barcode data is null - This is an error!");
				}
			}
		});

		boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
		boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);

		// read parameters from the intent used to launch the activity.
		setTitle( getIntent().getStringExtra( Title));
		noMacFoundString_ = getIntent().getStringExtra( NoMacText);
		noCameraPermissionString_ = getIntent().getStringExtra( NoCameraPermission);
		playServicesAreNotReadyYetString_ = getIntent().getStringExtra( PlayServicesNotReadyYet);
		playServicesNotReadyLowStorageString_ = getIntent().getStringExtra( PlayServicesNotReadyLowStorage);
		okButtonTitle_ = getIntent().getStringExtra( OkButtonTitle);

		// Restored values take precedence over the intent. The count shown is recomputed from the
		// restored list.
		if( savedInstanceState != null) {
			maxNumCodes_ = savedInstanceState.getInt( MaxNumResults);
			resultList_ = savedInstanceState.getStringArrayList( BarcodeResultId);
			macList_ = savedInstanceState.getStringArrayList( MacList);
			numMacsValue_.setText( Integer.toString( resultList_.size()));
			String lastCode = savedInstanceState.getString( ResultValue);

			// Show the last scanned MAC again when this activity is recreated.
			resultValue_.setText( lastCode);
		}
		else {
			// Without the extra the activity finishes after the first new MAC.
			maxNumCodes_ =  getIntent().getIntExtra( MaxNumResults, 1);
			resultValue_.setText( noMacFoundString_);
			numMacsValue_.setText("0");
		}

		resultLabel_.setText( getIntent().getStringExtra( ResultLabelText));
		numMacsLabel_.setText( getIntent().getStringExtra( NumMacsText));

		// Check for the camera permission before accessing the camera.  If the
		// permission is not granted yet, request permission.
		int rc = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
		// Without the permission, the camera source is created only in onRequestPermissionsResult.
		// Until then startCameraSource finds it null and starts nothing.
		if (rc == PackageManager.PERMISSION_GRANTED) {
			Log.i(TAG, "Camera Permission Granted");
			isCameraPermissionGranted_ = true;
			createCameraSource(autoFocus, useFlash);
		} else {
			Log.i(TAG, "Camera permission Denied. Requesting permission");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
					RC_HANDLE_CAMERA_PERM);
		}

		scaleGestureDetector_ = new ScaleGestureDetector( this, new ScaleListener());
	}

	/**
	 * Callback for the result from requesting permissions. This method
	 * is invoked for every call on {@link #requestPermissions(String[], int)}.
	 * <p>
	 * <strong>Note:</strong> It is possible that the permissions request interaction
	 * with the user is interrupted. In this case you will receive empty permissions
	 * and results arrays which should be treated as a cancellation.
	 * </p>
	 *
	 * @param requestCode The request code passed in {@link #requestPermissions(String[], int)}.
	 * @param permissions The requested permissions. Never null.
	 * @param grantResults The grant results for the corresponding permissions
	 *                     which is either {@link PackageManager#PERMISSION_GRANTED}
	 *                     or {@link PackageManager#PERMISSION_DENIED}. Never null.
	 * @see #requestPermissions(String[], int)
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode != RC_HANDLE_CAMERA_PERM) {
			Log.d(TAG, "Got unexpected permission result: " + requestCode);
			super.onRequestPermissionsResult( requestCode, permissions, grantResults);
			return;
		}

		// An empty result array means the request was interrupted and is treated like a denial.
		if( grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			Log.d(TAG, "Camera permission granted - initialize the camera source");
			// we have permission, so create the camerasource
			isCameraPermissionGranted_ = true;

			boolean autoFocus = getIntent().getBooleanExtra(AutoFocus, false);
			boolean useFlash = getIntent().getBooleanExtra(UseFlash, false);
			createCameraSource(autoFocus, useFlash);
			return;
		}

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				finish();
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ComAppAlertDialog);
		// Not cancelable, so the only way out is OK, which finishes the activity.
		builder.setCancelable(false)
				.setTitle(R.string.app_name)
				.setMessage(noCameraPermissionString_)
				.setPositiveButton(okButtonTitle_, listener)
				.show();
	}

	/**
	 * Turns 12 hex digits into dash-separated pairs, e.g. 00AABB112233 becomes 00-AA-BB-11-22-33.
	 * Shorter or non-hex input is returned unchanged. From longer input only the first 12 digits
	 * are used.
	 */
	private String formatMAC( String macBare)
	{
		if( macBare.length() < 12)
			return macBare;

		if( !macBare.matches("^[0-9a-fA-F]+$"))
			return macBare;

		StringBuilder answer = new StringBuilder();
		for( int i = 0, j = 0; i< 17; i++){
			// Positions 2, 5, 8, 11 and 14 of the 17 output characters take the dash.
			if( (i+1)%3 == 0){
				answer.append('-');
			}
			else{
				answer.append( macBare.charAt(j));
				j++;
			}
		}
		return answer.toString();
	}

	/**
	 * Every read restarts the window animation and shows the MAC found, or the no-MAC text. Only a
	 * MAC not yet in macList_ is counted. Once maxNumCodes_ are collected, the raw codes are
	 * returned and the activity finishes.
	 */
	public void handleDetectedCode( String detectedCode)
	{
		graphicOverlay_.animateDetectionWindow(250);

		final String macBare = getMacFromString( detectedCode);
		if( macBare.isEmpty())
		{
			resultValue_.setText( noMacFoundString_);
		}
		else
		{
			resultValue_.setText( formatMAC( macBare));
			// Repeats are found by exact string match, so the same digits in upper and lower case
			// count as two MACs.
			if( !macList_.contains( macBare)) {
				macList_.add( macBare);
				resultList_.add( detectedCode);
				int numCodes = resultList_.size();
				numMacsValue_.setText( Integer.toString( numCodes));
				// With >=, a limit of 0 or less also finishes after the first new MAC.
				if (resultList_.size() >= maxNumCodes_) {
					Intent data = new Intent();
					data.putStringArrayListExtra(BarcodeResultId, resultList_);
					setResult(CommonStatusCodes.SUCCESS, data);

					finish();
				}
			}
		}
	}

	/**
	 * Characters allowed directly before and after a bare 12-digit MAC.
	 */
	private boolean isValidSep( char sep){
		char[] ValidSep = new char[]{ ' ', '_', '+'};
		for( int i=0; i< ValidSep.length; ++i) {
			if (ValidSep[i] == sep)
				return true;
		}
		return false;
	}

	/**
	 * Returns the MAC as bare hex digits in the case found, or an empty string. It first looks for
	 * a separated form such as AA:BB:CC:DD:EE:FF or AA-BB-CC-DD-EE-FF. Only if none is found does
	 * it look for 12 hex digits bounded by text start or end, a space, an underscore or a plus.
	 */
	private String getMacFromString(String barcodeStr)
	{
		String resultStr = "";
		if (barcodeStr.isEmpty())
			return resultStr;

		// try to parse as barcode with paired Mac
		boolean foundMac = false;
		// A separated MAC needs 17 characters, so shorter text goes straight to the bare search.
		// The earlier of the first ':' and the first '-' is taken as the first separator.
		int macStartPos = (barcodeStr.length() >= 17) ? barcodeStr.indexOf(':') : -1;

		if (macStartPos == -1)
		{
			macStartPos = (barcodeStr.length() >= 17) ? barcodeStr.indexOf('-') : -1;
		}
		else
		{
			int macStartPos2 = barcodeStr.indexOf('-');
			if (macStartPos2 < macStartPos && macStartPos2 != -1)
			{
				macStartPos = macStartPos2;
			}
		}

		if (macStartPos != -1)
		{
			char macSeparator = barcodeStr.charAt( macStartPos);
			boolean isSepRepeated = true;
			// Checks the separator at the first position and 3, 6 and 9 characters after it.
			for (int i = macStartPos; i < macStartPos + 12 && isSepRepeated; i+=3) {
				if (i >= barcodeStr.length() || barcodeStr.charAt(i) != macSeparator)
					isSepRepeated = false;
			}

			if( !isSepRepeated)
			{
				// If the pattern breaks, the search restarts after this separator. Each call gets
				// a shorter string, so the recursion ends.
				if (macStartPos + 1 < barcodeStr.length())
				{
					String str1 = barcodeStr.substring(macStartPos + 1);
					resultStr = getMacFromString(str1);
					if (!resultStr.isEmpty())
						foundMac = true;
				}
			}
			else
			{
				// Steps back over the two digits before the first separator. For "SN
				// AA:BB:CC:DD:EE:FF" the first ':' is at 5, so the candidate is the 17 characters
				// from index 3.
				macStartPos -= 2;
				if (macStartPos >= 0 && (macStartPos + 17) <= barcodeStr.length())
				{
					String str = barcodeStr.substring(macStartPos, macStartPos + 17);
					str = str.replaceAll("[:-]", "");
					if (str.matches("^[0-9a-fA-F]+$"))
					{
						resultStr = str;
						foundMac = true;
					}
				}
			}
		}

		// A separated MAC, even one found through the recursion, takes precedence over a bare one.
		if( foundMac)
			return resultStr;

		// look for mac if no paired mac was found
		char c = ' ';
		// Slides a 12-character window forward one character at a time. For example
		// "S/N+0011AABBCCDD" is too short for the separated search and yields 0011AABBCCDD here,
		// preceded by '+' and followed by the end of text.
		for( int stringLen = barcodeStr.length(); 12<= stringLen && !foundMac;){
			boolean valid =   isValidSep( c)
					  && ( 12 == barcodeStr.length() || (12 < barcodeStr.length() && isValidSep(barcodeStr.charAt(12))));
			if( valid)
			{
				String str = barcodeStr.substring(0, 12);
				if( str.matches("^[0-9a-fA-F]+$"))
				{
					foundMac = true;
					resultStr = str;
				}
			}
			if( !foundMac)
			{
				c = barcodeStr.charAt(0);
				barcodeStr = barcodeStr.substring(1, stringLen);
				stringLen = barcodeStr.length();
			}
		}

		return resultStr;
	}


	/**
	 *
	 * Passes touch events to the scale gesture detector for pinch to zoom.  The default
	 * handling is only used if that detector did not handle the event.
	 *
	 * @param e MotionEvent to interpret.
	 * @return Flag indicating if the event was handled.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent e) {
		return scaleGestureDetector_.onTouchEvent(e) || super.onTouchEvent(e);
	}

	/**
	 * Listener for OnScaleGestureListener changes
	 */
	private class ScaleListener implements ScaleGestureDetector.OnScaleGestureListener {
		/**
		 * Responds to scaling events for a gesture in progress.
		 * Reported by pointer motion.
		 *
		 * @param detector The detector reporting the event - use this to
		 *                 retrieve extended info about event state.
		 * @return Whether or not the detector should consider this event
		 * as handled. If an event was not handled, the detector
		 * will continue to accumulate movement until an event is
		 * handled. This can be useful if an application, for example,
		 * only wants to update scaling factors if the change is
		 * greater than 0.01.
		 */
		@Override
		public boolean onScale( ScaleGestureDetector detector) {
			// Returning false lets the detector keep accumulating, so the factor read in
			// onScaleEnd covers the whole pinch.
			return false;
		}

		/**
		 * Responds to the beginning of a scaling gesture. Reported by
		 * new pointers going down.
		 *
		 * @param detector The detector reporting the event - use this to
		 *                 retrieve extended info about event state.
		 * @return Whether or not the detector should continue recognizing
		 * this gesture. For example, if a gesture is beyond the zoom-in
		 * or zoom-out limits set in onScaleBegin(), returning "false" will
		 * cause this detector to discard the gesture.
		 */
		@Override
		public boolean onScaleBegin( ScaleGestureDetector detector) {
			return true;
		}

		/**
		 * Responds to the end of a scale gesture. Reported by existing
		 * pointers going up.
		 * <p>
		 * Once a scale has ended, ScaleGestureDetector.getFocusX()
		 * and ScaleGestureDetector.getFocusY() will return focal point
		 * of the pointers remaining on the screen.
		 *
		 * @param detector The detector reporting the event - use this to
		 *                 retrieve extended info about event state.
		 */
		@Override
		public void onScaleEnd( ScaleGestureDetector detector) {
			// The flag is set right before the camera source is created; a failed start drops the
			// source again.
			if( isCameraPermissionGranted_ && cameraSource_ != null) {
				cameraSource_.doZoom(detector.getScaleFactor());
			}
		}
	}

	//==============================================================================================
	// Camera Source Preview
	//==============================================================================================

	/**
	 * Creates the camera.  Note that this uses a higher resolution in comparison
	 * to other detection examples to enable the barcode detector to detect small barcodes
	 * at long distances.
	 *
	 * Suppressing InlinedApi since there is a check that the minimum version is met before using
	 * the constant.
	 */
	@SuppressLint("InlinedApi")
	private void createCameraSource(boolean autoFocus, boolean useFlash) {
		Context context = getApplicationContext();

		// A barcode detector is created to track barcodes.  Its results are passed to a single
		// tracker, which maintains the graphic of the detected barcode on screen.
		BarcodeDetector barcodeDetector =
				new BarcodeDetector.Builder(context).setBarcodeFormats(Barcode.DATA_MATRIX | Barcode.QR_CODE).build();

		BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory( graphicOverlay_);
		BarcodeGraphic graphic  = new BarcodeGraphic( graphicOverlay_);

		BarcodeGraphicTracker tracker =
				new BarcodeGraphicTracker( graphicOverlay_, graphic);

		// SingleCodeProcessor passes results to this one tracker, which updates the single shared
		// graphic.
		barcodeDetector.setProcessor( new SingleCodeProcessor( barcodeDetector, tracker));

		if (!barcodeDetector.isOperational()) {
			// Note: The first time that an app using the barcode or face API is installed on a
			// device, GMS will download a native libraries to the device in order to do detection.
			// Usually this completes before the app is run for the first time.  But if that
			// download has not yet completed, then the above call will not detect any barcodes
			// and/or faces.
			//
			// isOperational() can be used to check if the required native libraries are currently
			// available.  The detectors will automatically become operational once the library
			// downloads complete on device.
			Log.w(TAG, "Detector dependencies are not yet available.");

			// Check for low storage.  If there is low storage, the native library will not be
			// downloaded, so detection will not become operational.
			IntentFilter lowStorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
			// A null receiver only queries the sticky broadcast and registers nothing. A non-null
			// result means storage is low.
			boolean hasLowStorage = registerReceiver(null, lowStorageFilter) != null;

			String alertMessage = playServicesAreNotReadyYetString_;
			if (hasLowStorage) {
				alertMessage = playServicesNotReadyLowStorageString_;
			}

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			};

			// The dialog only warns; the camera source is still built below. OK finishes the
			// activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ComAppAlertDialog);
			builder.setCancelable(false)
					.setTitle(R.string.app_name)
					.setMessage(alertMessage)
					.setPositiveButton(okButtonTitle_, listener)
					.show();
		}
		// Creates the camera.  Note that this uses a higher resolution in comparison
		// to other detection examples to enable the barcode detector to detect small barcodes
		// at long distances.
		CameraSource.Builder builder = new CameraSource.Builder( getApplicationContext(), barcodeDetector)
				.setFacing( CameraSource.CAMERA_FACING_BACK)
				.setRequestedPreviewSize( 1600, 1024)
				.setRequestedFps( 15.0f);

		// make sure that auto focus is an available option
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			builder = builder.setFocusMode(
					autoFocus ? Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE : null);
		}

		cameraSource_ = builder
				.setFlashMode( useFlash ? Camera.Parameters.FLASH_MODE_TORCH : null)
				.build();
	}

	/**
	 * Restarts the camera.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		startCameraSource();
	}

	/**
	 * Stops the camera.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (cameraPreview_ != null) {
			cameraPreview_.stop();
		}
	}

	/**
	 * Releases the resources associated with the camera source, the associated detector, and the
	 * rest of the processing pipeline.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (cameraPreview_ != null) {
			cameraPreview_.release();
		}
	}


	/**
	 * Checks if we are running in multiwindow mode.
	 */
	public boolean isMultiWindowMode() {
		// Multi Window mode supported from API version 24.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
			return false;
		}
		return isInMultiWindowMode();
	}
	/**
	 * Starts or restarts the camera source, if it exists.  If the camera source doesn't exist yet
	 * (e.g., because onResume was called before the camera source was created), this will be called
	 * again when the camera source is created.
	 */
	private void startCameraSource() throws SecurityException {
		// check that the device has play services available.
		int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(
				getApplicationContext());
		// The error dialog is shown, but starting the camera below is still attempted.
		if (code != ConnectionResult.SUCCESS) {
			Dialog dlg = GoogleApiAvailability.getInstance().getErrorDialog(this, code, RC_HANDLE_GMS);
			dlg.show();
		}

		if (cameraSource_ != null) {
			try {
				cameraPreview_.start( cameraSource_, graphicOverlay_, isMultiWindowMode(), 0.0002269317f );
			} catch (IOException e) {
				Log.e(TAG, "Unable to start camera source.", e);
				// After a failed start the source is dropped. Later resumes start nothing, because
				// the source is only created from onCreate or the permission result.
				cameraSource_.release();
				cameraSource_ = null;
			}
		}
	}
}
