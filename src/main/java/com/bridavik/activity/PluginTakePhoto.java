/*
 * Captures one photo with the camera app into a MediaStore entry created beforehand and returns
 * that entry's URI. onCreate inserts an image row and passes its URI as EXTRA_OUTPUT;
 * onActivityResult reads the EXIF orientation from the file behind the URI, writes it to the row
 * as degrees and returns the URI, or deletes the row on cancel. The URI is saved under "path"
 * across recreation, and a storage failure shows a dialog that finishes the activity.
 */
package com.bridavik.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.bridavik.BridavikApplication;
import com.bridavik.R;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.api.AnalyticsHelper;
import com.solronex.helper.UCLogger;

import java.io.File;
import java.io.IOException;

public class PluginTakePhoto extends Activity {
	public final String TAG = "PluginTakePhoto";
	public BridavikPreferences prefs;
	public static final int ACTIVITY_GET_PICTURE = 7;
	
	Context baseContext;
	private int mCurrentTheme;
	private Uri mPhotoVideoUri;
	private final int DIALOG_SDCARD_ERROR = 199;
	
	/**
	 * Resolves a content URI to its file path by reading the DATA column of the first row, so the
	 * entry must exist for a path to come back.
	 */
	private String getRealPathFromURI(Uri contentUri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(contentUri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
		
	}
	
	private void setOrientation(Uri uri, int orientation) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		
		// ORIENTATION_ROTATE_90 becomes 90.0f and then "90", while normal or mirrored values
		// become "0".
		final String orientation_string = Integer.toString((int)exifOrientationToDegrees(orientation));
	
		// update the media store as well
        try { 
			ContentValues values = new ContentValues(); 
	    	values.put(MediaStore.Images.Media.ORIENTATION, orientation_string);
	    	// A failed update is ignored, so the photo can be returned without its orientation
	    	// stored.
	    	getContentResolver().update(uri, values, null, null);
        }
        catch(Exception e) { 
        }
	}
	
	/**
	 * Removes zero-length files from the camera folder /sdcard/DCIM/Camera.
	 */
	protected void deleteEmptyCameraFiles() { 
		File cameraDir = new File("/sdcard/DCIM/Camera");
		if( cameraDir.exists()) {
		    String[] children = cameraDir.list();
		    // File.list returns null when the path is not a readable directory, which is only
		    // logged.
		    if( children == null ) { 
		    	UCLogger.i(TAG, " " + cameraDir.getAbsolutePath() + "  has no children  exist: " + cameraDir.exists() );
		    }
		    else { 
			    for(int i=0; i<children.length; i++) {
			        File sub = new File(cameraDir.getAbsolutePath()+"/"+children[i]);
			        // File.length also returns 0 for a file that vanished meanwhile, in which case
			        // delete just fails.
			        if( sub.length() == 0 ) { 
			        	try { 
			        		sub.delete();
			        	} catch( Exception e ) { 
			        	}
			        }
		        }
		    }
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if( resultCode == Activity.RESULT_OK ) {
			int orientation = 0;
			ExifInterface exif = null;
			try {
				// An IOException from ExifInterface skips the orientation update, but the photo is
				// still returned as RESULT_OK.
				exif = new ExifInterface(this.getRealPathFromURI(mPhotoVideoUri));
				// A missing orientation tag is read as ORIENTATION_NORMAL.
				orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				setOrientation(this.mPhotoVideoUri, orientation);
				
			} catch (IOException e) {
				e.printStackTrace();
			}
					
			// all good
			data = new Intent();
			data.setData(mPhotoVideoUri);
			setResult(Activity.RESULT_OK, data);
		}
		else {
			UCLogger.i(TAG, "Cancelled camera - removing " + mPhotoVideoUri);
			try { 
				// Removes the row inserted in onCreate so a canceled capture leaves no empty image
				// entry; a failed delete is ignored.
				getContentResolver().delete(mPhotoVideoUri, null, null);
			} catch (Exception e) { 
				
			}
			setResult(Activity.RESULT_CANCELED);
		}
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		baseContext = getBaseContext();
		prefs = new BridavikPreferences(this);
		
		// set and apply the current theme
	    setTheme(mCurrentTheme = ((BridavikApplication)BridavikApplication.getApp(this)).getPrefs().getSelectedTheme());
		super.onCreate(savedInstanceState);
		
		// After recreation while the camera is open, the saved URI is reused and onCreate returns
		// without inserting another row or starting the camera again.
		if( savedInstanceState != null ) { 
			mPhotoVideoUri = savedInstanceState.getParcelable("path");
			if( mPhotoVideoUri != null ) { 
				return;
			}
		}
		
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.TITLE, "Image");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by PhotoApp");
		
		try { 
			// If the insert throws, the error dialog is shown and the camera is never started.
			mPhotoVideoUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI , values);
		}
		catch (Exception e) { 
			try { 
				e.printStackTrace();
				//sd card access request fail
				CrashAvoidanceHelper.showDialog(this, DIALOG_SDCARD_ERROR);
			} catch (Exception ex) { 
				ex.printStackTrace();
				CrashAvoidanceHelper.showDialog(this, DIALOG_SDCARD_ERROR);
				return;
			}
			return;
		}
		
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoVideoUri);
        startActivityForResult(intent, ACTIVITY_GET_PICTURE);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DIALOG_SDCARD_ERROR builds a dialog, whose OK button finishes the activity; any
		// other id gets null.
		switch( id ) { 
		case DIALOG_SDCARD_ERROR:
			return new AlertDialog.Builder(PluginTakePhoto.this) 
              .setIcon(R.drawable.appicon_ut)
              .setMessage(CrashAvoidanceHelper.getText(PluginTakePhoto.this, R.string.alert_sdcard_access_failed))
              .setTitle(CrashAvoidanceHelper.getText(PluginTakePhoto.this, R.string.dialogtitle_error))
              .setPositiveButton(R.string.general_ok, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                	  finish();
                  }
              })
              .create();
		}
		return null;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		UCLogger.d(TAG, "onDestroy");
	}
	
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Pairs with the "path" read in onCreate, so the target URI survives the activity being
		// recreated while the camera runs.
		savedInstanceState.putParcelable("path",mPhotoVideoUri);
	}

	@Override 
	protected void onStart() {
		super.onStart();
		AnalyticsHelper.getInstance().startSession(this);
	}

	@Override
	protected void onStop() { 
		super.onStop();
		AnalyticsHelper.getInstance().endSession(this);
	}
	
	/**
	 * Maps only the three plain rotation tags, so ORIENTATION_ROTATE_270 gives 270 while normal,
	 * undefined, flipped or transposed values give 0.
	 */
	public static float exifOrientationToDegrees(int exifOrientation) {        
	    if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_90) {
	            return 90;
	    } 
	    else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_180) {
	            return 180;
	    }
	    else if(exifOrientation==ExifInterface.ORIENTATION_ROTATE_270) {
	        return 270;
	    }            
	    return 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
}
