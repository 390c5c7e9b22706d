/*
 * Starts the barcode capture screen for a caller-supplied native pointer and shows dialogs for
 * denied permissions and confirmations. scanBarCode stores the pointer in qrCodeUserPtr, then
 * starts BarcodeCaptureActivity for a result. onActivityResult later hands the returned code
 * strings and that stored pointer to the native onCodeRead. scanBarCode must therefore run before
 * the result arrives, and a second scan overwrites the pointer of the first.
 */
package com.bosch.bvip.projectassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.bosch.app_toolkit.PermissionHandler;
import com.bosch.bvip.projectassistant.barcodereader.BarcodeCaptureActivity;
import com.google.android.gms.common.api.CommonStatusCodes;

import java.util.ArrayList;

// ---------Class MainActivity-------------------------------
public class MainActivity extends com.bosch.app_toolkit.MainActivity {

	private static  String
			TAG = "videosecurity.MainActivity";

	private static final
	int RC_BARCODE_CAPTURE = 9001;

	private
	long qrCodeUserPtr;

	// ------------Constructors-------------------------------------------------------------------
	public MainActivity(){
		Log.v(TAG, "Creating MainActivity");
		// Stays 0 until scanBarCode supplies a pointer.
		qrCodeUserPtr = 0;
	}
	
	//------------onCreate---------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onPermissionHandled(PermissionHandler permissionHandler, boolean permissionGranted)
	{
		if(!permissionGranted)
		{
			// Does nothing, so the OK button only dismisses the dialog.
			DialogInterface.OnClickListener DummyListener = new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
				}
			};

			final String infoText = permissionHandler.getMessage() ;
			if( !infoText.isEmpty())
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ComAppAlertDialog);
				builder.setTitle(R.string.app_name).setMessage(infoText).setPositiveButton(okButtonTitle_, DummyListener).show();
			}
			else
			{
				// An empty message from the handler is logged, and no dialog is shown.
				Log.e(TAG, "Unintended requestCode detected");
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void showAlertDialog(String infoText, String okButtonText , DialogInterface.OnClickListener listener)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.ComAppAlertDialog);
		// The dialog can't be cancelled, so only one of its two buttons closes it. Cancel has a
		// null listener, so it just dismisses the dialog.
		builder.setTitle(R.string.app_name)
				.setMessage(infoText)
				.setPositiveButton(okButtonText, listener)
				.setNegativeButton(cancelButtonTitle_, null)
				.setCancelable(false)
				.show();
	}

 	public void scanBarCode( long qrCodeUserPtr,
	                         final int MaxReadBarCodes,
	                         final String Title,
	                         final String ResultLabelText,
	                         final String NoMacText,
	                         final String NumMacsText,
							 final String NoCameraPermission,
							 final String PlayServicesNotReadyYet,
							 final String PlayServicesNotReadyLowStorage,
							 final String OkButtonTitle)
	{
		Intent intent = new Intent(this, BarcodeCaptureActivity.class);
		intent.putExtra(BarcodeCaptureActivity.AutoFocus, true);
		intent.putExtra(BarcodeCaptureActivity.UseFlash, false);
		// The capture screen finishes on its own once this many distinct MACs are collected. It
		// defaults to 1 when the extra is absent.
		intent.putExtra(BarcodeCaptureActivity.MaxNumResults, MaxReadBarCodes);
		intent.putExtra(BarcodeCaptureActivity.Title, Title);
		intent.putExtra(BarcodeCaptureActivity.NoMacText, NoMacText);
		intent.putExtra(BarcodeCaptureActivity.ResultLabelText, ResultLabelText);
		intent.putExtra(BarcodeCaptureActivity.NumMacsText, NumMacsText);
		intent.putExtra(BarcodeCaptureActivity.NoCameraPermission, NoCameraPermission);
		intent.putExtra(BarcodeCaptureActivity.PlayServicesNotReadyYet, PlayServicesNotReadyYet);
		intent.putExtra(BarcodeCaptureActivity.PlayServicesNotReadyLowStorage, PlayServicesNotReadyLowStorage);
		intent.putExtra(BarcodeCaptureActivity.OkButtonTitle, OkButtonTitle);

		// Stored before resolving, so it is kept even when no activity is started.
		this.qrCodeUserPtr = qrCodeUserPtr;
		// resolveActivity returns null when nothing can handle the intent. In that case no scan
		// starts and onCodeRead is never called.
		if ( null != intent.resolveActivity(getPackageManager()) )
			startActivityForResult(intent ,RC_BARCODE_CAPTURE);
	}

	/**
	 * Implemented outside Java. It receives the same pointer that was passed to scanBarCode.
	 */
	public static native void onCodeRead( long qrCodeUserPtr, ArrayList<String> barcodes);

	@Override
	protected void onActivityResult( int RequestCode, int ResultCode, Intent dataIntent)
	{
		if( RequestCode == RC_BARCODE_CAPTURE)
		{
			// The capture screen sets CommonStatusCodes.SUCCESS, which is 0. A back press also
			// ends with 0 (RESULT_CANCELED) but carries no data, and the null check below
			// separates that case.
			if( ResultCode == CommonStatusCodes.SUCCESS)
			{
				if( dataIntent != null) {
					// Holds the full raw code strings, not the bare MACs, in scan order with
					// duplicate MACs left out. An OK press before any scan yields an empty list.
					ArrayList <String> barcodes = dataIntent.getStringArrayListExtra( BarcodeCaptureActivity.BarcodeResultId);
					onCodeRead( qrCodeUserPtr, barcodes);
				}
				else{
					Log.d(TAG, "No barcode captured, intent data is null");
				}
			}
			else{
				Log.d( TAG, "Reading qr code not successfull");
			}
		}
		else{
			// Other request codes go to the toolkit base activity.
			super.onActivityResult( RequestCode, ResultCode, dataIntent);
		}
	}
}
